// Stand-in for the AppLovin MAX interstitial ad (not served by any registry): see FullscreenAd.
package com.applovin.mediation.ads

import android.app.Activity
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener

class MaxInterstitialAd(adUnitId: String, @Suppress("UNUSED_PARAMETER") activity: Activity) :
    FullscreenAd<MaxAdListener>(adUnitId, MaxAdFormat.INTERSTITIAL)
