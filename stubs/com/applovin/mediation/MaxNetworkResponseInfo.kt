// Stand-in for an AppLovin MAX waterfall network response (not served by any registry): the
// network that answered.
package com.applovin.mediation

class MaxNetworkResponseInfo(val mediatedNetwork: MaxMediatedNetworkInfo) {
    override fun toString() = mediatedNetwork.name
}
