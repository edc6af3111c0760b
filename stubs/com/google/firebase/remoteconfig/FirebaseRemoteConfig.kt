// Stand-in for Firebase Remote Config (not served by any registry): nothing is fetched; values
// come from Java system properties of the same key.
package com.google.firebase.remoteconfig

import android.util.Log

class FirebaseRemoteConfig private constructor() {
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings) {
        Log.d(TAG, "minimum fetch interval ${settings.minimumFetchIntervalInSeconds} s")
    }

    fun fetchAndActivate() {
        Log.d(TAG, "nothing to fetch: values come from system properties")
    }

    fun getString(key: String): String = System.getProperty(key) ?: ""

    fun getLong(key: String): Long = System.getProperty(key)?.toLongOrNull() ?: 0L

    companion object {
        private const val TAG = "FirebaseRemoteConfig"

        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
