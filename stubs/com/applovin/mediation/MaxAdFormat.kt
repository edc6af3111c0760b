// Stand-in for the AppLovin MAX ad format (not served by any registry): a label and a size.
package com.applovin.mediation

import android.util.Size

class MaxAdFormat private constructor(val label: String, val size: Size) {
    companion object {
        @JvmField
        val BANNER = MaxAdFormat("BANNER", Size(320, 50))

        @JvmField
        val MREC = MaxAdFormat("MREC", Size(300, 250))

        // Full-screen formats have no fixed size.
        @JvmField
        val INTERSTITIAL = MaxAdFormat("INTERSTITIAL", Size(0, 0))

        @JvmField
        val REWARDED = MaxAdFormat("REWARDED", Size(0, 0))
    }
}
