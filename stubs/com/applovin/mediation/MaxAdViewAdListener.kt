// Stand-in for the AppLovin MAX ad view listener (not served by any registry).
package com.applovin.mediation

interface MaxAdViewAdListener : MaxAdListener {
    fun onAdExpanded(ad: MaxAd)

    fun onAdCollapsed(ad: MaxAd)
}
