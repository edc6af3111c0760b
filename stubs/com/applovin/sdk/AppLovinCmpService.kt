// Stand-in for the AppLovin consent flow service (not served by any registry): shows nothing,
// logs and completes without error.
package com.applovin.sdk

import android.app.Activity
import android.util.Log

class AppLovinCmpService internal constructor() {
    fun interface OnCompletedListener {
        fun onCompleted(error: AppLovinCmpError?)
    }

    fun showCmpForExistingUser(activity: Activity, listener: OnCompletedListener) {
        Log.d(TAG, "consent flow for ${activity.javaClass.simpleName}: nothing shown offline")
        listener.onCompleted(null)
    }

    private companion object {
        const val TAG = "AppLovinCmpService"
    }
}
