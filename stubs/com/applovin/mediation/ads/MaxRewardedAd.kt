// Stand-in for the AppLovin MAX rewarded ad (not served by any registry): offline, one instance
// per unit id, loads always succeed on the main looper and a show completes at once with an unset
// reward.
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

class MaxRewardedAd private constructor(val adUnitId: String) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var adListener: MaxRewardedAdListener? = null
    private var destroyed = false

    var isReady = false
        private set

    fun setListener(listener: MaxRewardedAdListener?) {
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
        listener?.onRewardedVideoStarted(ad)
        listener?.onRewardedVideoCompleted(ad)
        listener?.onUserRewarded(ad, MaxReward(amount = 0, label = ""))
        listener?.onAdHidden(ad)
    }

    // A destroyed instance is forgotten, so the next getInstance for its unit gives a new one.
    fun destroy() {
        destroyed = true
        isReady = false
        adListener = null
        mainHandler.removeCallbacksAndMessages(null)
        synchronized(instances) {
            if (instances[adUnitId] === this) instances.remove(adUnitId)
        }
    }

    private fun ad() = MaxAd(adUnitId, MaxAdFormat.REWARDED)

    companion object {
        private val instances = HashMap<String, MaxRewardedAd>()

        @JvmStatic
        fun getInstance(adUnitId: String, @Suppress("UNUSED_PARAMETER") activity: Activity): MaxRewardedAd =
            synchronized(instances) { instances.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) } }

        // Stand-in only, for tests: forgets every per-unit instance.
        @JvmStatic
        fun clearInstances() {
            synchronized(instances) { instances.clear() }
        }
    }
}
