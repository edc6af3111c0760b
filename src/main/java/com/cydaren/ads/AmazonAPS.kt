// Stand-in for Amazon's header-bidding SDK (not served by any registry): it makes no bid, keeps
// the slot of the next ad view and starts that view's load.
package com.cydaren.ads

import android.content.Context
import android.util.Log
import com.applovin.mediation.ads.MaxAdView

object AmazonAPS {
    private const val TAG = "AmazonAPS"
    private var slotId = ""

    fun initialize(context: Context, appId: String) {
        Log.d(TAG, "initialize($appId) for ${context.packageName}")
    }

    fun setAdSlotId(slotId: String) {
        this.slotId = slotId
    }

    fun initAdView(context: Context, adView: MaxAdView, height: Int) {
        Log.d(TAG, "initAdView(slot=$slotId, height=$height) in ${context.packageName}")
        adView.loadAd()
    }
}
