// Stand-in for the AppLovin SDK (not served by any registry): offline, initialization completes
// on the main looper and the mediation debugger only logs.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxMediatedNetworkInfo

/**
 * One shared instance for any context; initialization only posts its callback to the main looper,
 * and the mediation debugger only logs instead of opening.
 */
class AppLovinSdk private constructor() {
    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    var mediationProvider: String? = null

    val configuration = AppLovinSdkConfiguration()

    val cmpService = AppLovinCmpService()

    val availableMediatedNetworks: List<MaxMediatedNetworkInfo> =
        listOf(MaxMediatedNetworkInfo(MaxAd.STAND_IN_NETWORK))

    fun initializeSdk(listener: SdkInitializationListener) {
        Log.d(TAG, "initialize (mediation provider $mediationProvider)")
        Handler(Looper.getMainLooper()).post { listener.onSdkInitialized(configuration) }
    }

    fun showMediationDebugger() {
        Log.d(TAG, "mediation debugger: networks $availableMediatedNetworks")
    }

    companion object {
        private const val TAG = "AppLovinSdk"

        private val instance by lazy { AppLovinSdk() }

        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): AppLovinSdk = instance
    }
}
