// Stand-in for the AppLovin MAX ad listener (not served by any registry).
package com.applovin.mediation

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)

    fun onAdDisplayed(ad: MaxAd)

    fun onAdHidden(ad: MaxAd)

    fun onAdClicked(ad: MaxAd)

    fun onAdLoadFailed(adUnitId: String, error: MaxError)

    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}
