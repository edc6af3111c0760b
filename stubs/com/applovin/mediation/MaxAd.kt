// Stand-in for an AppLovin MAX loaded ad (not served by any registry): describes one offline
// stand-in ad of a unit.
package com.applovin.mediation

class MaxAd(
    val adUnitId: String,
    val format: MaxAdFormat,
    val placement: String? = null,
    val networkName: String = STAND_IN_NETWORK,
    val networkPlacement: String = adUnitId,
    val revenue: Double = 0.0,
    val waterfall: MaxAdWaterfallInfo =
        MaxAdWaterfallInfo(listOf(MaxNetworkResponseInfo(MaxMediatedNetworkInfo(STAND_IN_NETWORK)))),
) {
    companion object {
        const val STAND_IN_NETWORK = "StandIn"
    }
}
