// Stand-in for the AppLovin SDK configuration (not served by any registry): the user's consent
// geography is always UNKNOWN offline.
package com.applovin.sdk

class AppLovinSdkConfiguration internal constructor() {
    val consentFlowUserGeography: ConsentFlowUserGeography = ConsentFlowUserGeography.UNKNOWN

    enum class ConsentFlowUserGeography {
        GDPR,
        UNKNOWN,
    }
}
