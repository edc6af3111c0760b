// Stand-in base of the AppLovin MAX interstitial and rewarded ads (not served by any registry):
// offline, loads always succeed on the main looper and a show completes at once.
package com.applovin.mediation.ads

import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError

abstract class FullscreenAd<L : MaxAdListener>(val adUnitId: String, private val format: MaxAdFormat) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var adListener: L? = null
    private var destroyed = false

    var isReady = false
        private set

    fun setListener(listener: L?) {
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
        val listener = adListener ?: return
        if (!isReady) {
            listener.onAdDisplayFailed(ad(), MaxError(-24, "not ready"))
            return
        }
        isReady = false
        val ad = ad()
        listener.onAdDisplayed(ad)
        onShown(listener, ad)
        listener.onAdHidden(ad)
    }

    /** What a show does between being displayed and hidden. */
    protected open fun onShown(listener: L, ad: MaxAd) {}

    open fun destroy() {
        destroyed = true
        isReady = false
        adListener = null
        mainHandler.removeCallbacksAndMessages(null)
    }

    private fun ad() = MaxAd(adUnitId, format)
}
