// Stand-in for the AppLovin MAX banner view (not served by any registry): an offline view whose
// loads always succeed on the main looper and then show a plain box with the word "Ad" on it.
package com.applovin.mediation.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.sdk.AppLovinSdkUtils

class MaxAdView(val adUnitId: String, context: Context) : FrameLayout(context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var adPlacement: String? = null
    private var adListener: MaxAdViewAdListener? = null
    private var destroyed = false

    fun setPlacement(placement: String?) {
        adPlacement = placement
    }

    fun setListener(listener: MaxAdViewAdListener?) {
        adListener = listener
    }

    fun loadAd() {
        if (destroyed) return
        mainHandler.post {
            if (!destroyed) {
                if (childCount == 0) addView(adBox())
                adListener?.onAdLoaded(MaxAd(adUnitId, format(), adPlacement))
            }
        }
    }

    fun startAutoRefresh() {
        Log.d(TAG, "$adUnitId: auto refresh on (nothing is refreshed offline)")
    }

    fun stopAutoRefresh() {
        Log.d(TAG, "$adUnitId: auto refresh off")
    }

    fun destroy() {
        destroyed = true
        adListener = null
        mainHandler.removeCallbacksAndMessages(null)
    }

    // Fills the size the app lays the view out at (FrameLayout's default child size).
    private fun adBox() = TextView(context).apply {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.rgb(0xFF, 0xF5, 0x9D))
    }

    // A view laid out at medium-rectangle height counts as MREC, any other as BANNER.
    private fun format(): MaxAdFormat {
        val height = layoutParams?.height ?: 0
        return if (height >= AppLovinSdkUtils.dpToPx(context, MaxAdFormat.MREC.size.height)) {
            MaxAdFormat.MREC
        } else {
            MaxAdFormat.BANNER
        }
    }

    private companion object {
        const val TAG = "MaxAdView"
    }
}
