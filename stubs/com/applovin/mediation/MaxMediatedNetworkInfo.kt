// Stand-in for AppLovin MAX mediated network info (not served by any registry): a network name.
package com.applovin.mediation

class MaxMediatedNetworkInfo(val name: String) {
    override fun toString() = name
}
