// Stand-in for the SafeDK logger (not served by any registry): messages go to Logcat.
package com.safedk.android.utils

import android.util.Log

object Logger {
    private const val TAG = "SafeDK"

    @JvmStatic
    fun d(msg: String) {
        Log.d(TAG, msg)
    }
}
