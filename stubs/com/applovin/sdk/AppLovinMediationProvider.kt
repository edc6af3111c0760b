// Stand-in for the AppLovin mediation provider names (not served by any registry).
package com.applovin.sdk

object AppLovinMediationProvider {
    const val MAX = "max"
}
