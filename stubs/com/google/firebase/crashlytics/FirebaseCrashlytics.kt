// Stand-in for Firebase Crashlytics (not served by any registry): crash logs go to Logcat.
package com.google.firebase.crashlytics

import android.util.Log

/**
 * Exceptions and logs only go to Logcat, never Firebase, and are dropped while collection is off;
 * custom keys print with exceptions.
 */
class FirebaseCrashlytics private constructor() {
    @Volatile
    private var collectionEnabled = true
    private val customKeys = LinkedHashMap<String, String>()

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun recordException(throwable: Throwable) {
        if (!collectionEnabled) return
        val keys = synchronized(customKeys) { customKeys.toString() }
        Log.w(TAG, "non-fatal recorded, keys $keys", throwable)
    }

    fun log(message: String) {
        if (!collectionEnabled) return
        Log.d(TAG, message)
    }

    fun setCustomKey(key: String, value: String) {
        synchronized(customKeys) { customKeys[key] = value }
    }

    fun setCustomKey(key: String, value: Int) = setCustomKey(key, value.toString())

    fun setCustomKey(key: String, value: Boolean) = setCustomKey(key, value.toString())

    companion object {
        private const val TAG = "FirebaseCrashlytics"

        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
