// Stand-in for the AppLovin MAX rewarded ad listener (not served by any registry).
package com.applovin.mediation

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)

    fun onRewardedVideoStarted(ad: MaxAd)

    fun onRewardedVideoCompleted(ad: MaxAd)
}
