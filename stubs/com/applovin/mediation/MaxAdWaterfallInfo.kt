// Stand-in for AppLovin MAX waterfall info (not served by any registry): the network responses
// of one load.
package com.applovin.mediation

class MaxAdWaterfallInfo(val networkResponses: List<MaxNetworkResponseInfo>) {
    override fun toString() = "waterfall $networkResponses"
}
