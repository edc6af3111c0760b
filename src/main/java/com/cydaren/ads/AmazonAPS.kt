package com.cydaren.ads

import android.content.Context
import android.util.Log
import com.applovin.mediation.ads.MaxAdView

/**
 * Header bidding before the MAX banner loads: keeps the slot of the next ad view, then starts
 * that view's load.
 */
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
