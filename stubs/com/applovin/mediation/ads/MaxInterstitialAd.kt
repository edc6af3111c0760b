// Stand-in for the AppLovin MAX interstitial ad (not served by any registry): offline, loads
// always succeed on the main looper and a show completes at once.
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError

class MaxInterstitialAd(val adUnitId: String, @Suppress("UNUSED_PARAMETER") activity: Activity) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var adListener: MaxAdListener? = null
    private var destroyed = false

    var isReady = false
        private set

    fun setListener(listener: MaxAdListener?) {
        adListener = listener
    }

    fun loadAd() {
        if (destroyed) return
        mainHandler.post {
            if (!destroyed) {
                isReady = true
                adListener?.onAdLoaded(ad())
            }
        }
    }

    fun showAd() {
        val listener = adListener
        if (!isReady) {
            listener?.onAdDisplayFailed(ad(), MaxError(-24, "not ready"))
            return
        }
        isReady = false
        val ad = ad()
        listener?.onAdDisplayed(ad)
        listener?.onAdHidden(ad)
    }

    fun destroy() {
        destroyed = true
        isReady = false
        adListener = null
        mainHandler.removeCallbacksAndMessages(null)
    }

    private fun ad() = MaxAd(adUnitId, MaxAdFormat.INTERSTITIAL)
}
