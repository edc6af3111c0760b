// Stand-in for Firebase Analytics (not served by any registry): events go to Logcat.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

/**
 * Events and user properties only go to Logcat, not Firebase, and are dropped while collection is
 * off.
 */
class FirebaseAnalytics private constructor() {
    @Volatile
    private var collectionEnabled = true

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun logEvent(name: String, params: Bundle?) {
        if (!collectionEnabled) return
        Log.i(TAG, "event $name ${describe(params)}")
    }

    fun setUserProperty(name: String, value: String?) {
        if (!collectionEnabled) return
        Log.i(TAG, "user property $name = $value")
    }

    @Suppress("DEPRECATION")
    private fun describe(params: Bundle?): String {
        if (params == null) return "{}"
        return params.keySet().sorted().joinToString(prefix = "{", postfix = "}") { key ->
            "$key=${params.get(key)}"
        }
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"

        internal val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): FirebaseAnalytics = instance
    }
}
