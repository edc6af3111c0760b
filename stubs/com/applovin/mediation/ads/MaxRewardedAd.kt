// Stand-in for the AppLovin MAX rewarded ad (not served by any registry): one instance per unit
// id, see FullscreenAd; a show completes with an unset reward (amount 0, label "").
package com.applovin.mediation.ads

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

class MaxRewardedAd private constructor(adUnitId: String) :
    FullscreenAd<MaxRewardedAdListener>(adUnitId, MaxAdFormat.REWARDED) {

    override fun onShown(listener: MaxRewardedAdListener, ad: MaxAd) {
        listener.onRewardedVideoStarted(ad)
        listener.onRewardedVideoCompleted(ad)
        listener.onUserRewarded(ad, MaxReward(amount = 0, label = ""))
    }

    // A destroyed instance is forgotten, so the next getInstance for its unit gives a new one.
    override fun destroy() {
        super.destroy()
        synchronized(instances) {
            if (instances[adUnitId] === this) instances.remove(adUnitId)
        }
    }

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
