// Stand-in for the Firebase Analytics event parameter builder (not served by any registry):
// collects parameters into a Bundle.
package com.google.firebase.analytics.ktx

import android.os.Bundle

class ParametersBuilder {
    val bundle = Bundle()

    fun param(key: String, value: String) {
        bundle.putString(key, value)
    }
}
