/*
 * Reads long and string values by key from the Firebase Remote Config instance; of ignores its
 * context and returns a new reader each time.
 */
package app.config

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class RemoteConfig private constructor() {
    fun getLong(key: String): Long = FirebaseRemoteConfig.getInstance().getLong(key)

    fun getString(key: String): String = FirebaseRemoteConfig.getInstance().getString(key)

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun of(context: Context) = RemoteConfig()
    }
}
