/*
 * Wraps the AppLovin MAX SDK as a single AdNetwork object that builds banners, interstitials and
 * rewarded ads and keeps each one as an AdUnit in the shared adUnits map, keyed by placement or ad
 * name. Every later call (show, pause, resume, enable, disable, destroy) looks its unit up by that
 * same name. The shared isDisabled flag is set by disableAds and cleared by enableAds, and the
 * banner load callback checks it to decide whether a freshly loaded banner is shown or hidden.
 * Interstitial and rewarded listeners retry failed loads with growing delays and reload after an
 * ad closes. Banner events go to analytics unless isDebugOrTest says otherwise.
 */
package com.cydaren.ads

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import app.store.logEventWithBundle
import app.store.logEventWithParam
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

/**
 * The object keeps MAX views, their containers and Activity-bound ad objects in adUnits for its
 * whole lifetime, which lint reports as a static field holding a Context.
 */
@SuppressLint("StaticFieldLeak")
object AppLovinNetwork : AdNetwork() {
    override val TAG = "AdNetwork-AppLovinMAX"
    override val xmlTag: String = "AppLovin"
    override val TEST_UNIT_BANNER = ""
    override val TEST_UNIT_MEDIUM_REC = ""
    override val TEST_UNIT_REWARDED_VIDEO = ""

    /**
     * Holds the most recently initialized rewarded ad. loadRewardedAd and destroyAdView use this
     * field, while showRewardedAd goes through adUnits, so with several rewarded units only the
     * last one reaches these two paths.
     */
    var rewardedAd: MaxRewardedAd? = null

    /**
     * Relies on the toString of MaxAdWaterfallInfo for the log text.
     */
    fun waterfallInfo(waterfall: MaxAdWaterfallInfo): String {
        return "$waterfall"
    }

    /**
     * Builds one log line from the ad: unit id, placement, format label and size, network name and
     * network placement, then revenue.
     */
    fun adInfo(ad: MaxAd): String {
        return "${ad.adUnitId}, ${ad.placement}, ${ad.format.label} ${ad.format.size}, ${ad.networkName}/${ad.networkPlacement}, ${ad.revenue}"
    }

    /**
     * Returns null and registers nothing when the unit id is blank. Otherwise it clears the
     * container, builds a MaxAdView sized in pixels, registers it under placement, attaches it,
     * installs the listener and hands it to AmazonAPS.initAdView. A height or width of -1 selects
     * the defaults described below.
     */
    override fun createAdView(
        context: Activity,
        placement: String,
        adUnitId: String,
        container: ViewGroup?,
        height: Int,
        width: Int,
        hideWhenFailed: Boolean,
        keywords: String,
        listener: ((MaxAdView) -> Unit)?
    ): MaxAdView? {
        // Because nothing is stored in adUnits here, later calls by this placement find no unit
        // and do nothing.
        if (adUnitId.isBlank()) {
            Log.w(TAG, "$placement's ad unit id is missing")
            return null
        }
        Log.d(TAG, "createAdView: $placement(height=${height}, width=${width}), disable: ${isDisabled}")
        // Only one banner is kept per container. The container is made visible even while ads are
        // disabled; onAdLoaded hides it again once an ad arrives.
        if (container != null) {
            if (container.childCount > 0) {
                Log.w(TAG, "Banner ad is already exists, remove it.")
                container.removeAllViews()
            }
            if (container.visibility == View.GONE) {
                container.visibility = View.VISIBLE
            }
        }
        val ad = MaxAdView(adUnitId, context).apply {
            setPlacement(placement)
            // A height of -1 takes calculateBannerHeight instead. Sizes are in dp and converted to
            // pixels, so 50 dp at density 3.0 gives 150 px. A width of -1 is passed through
            // unconverted.
            AppLovinSdkUtils.dpToPx(
                  context,
                  if (height == -1) calculateBannerHeight() else height
            ).also { heightPx ->
                val widthPx = if (width != -1) AppLovinSdkUtils.dpToPx(context, width) else -1
                Log.d(TAG, "Ad layout = $widthPx x $heightPx")
                // A width of -1 equals FrameLayout.LayoutParams.MATCH_PARENT, so the banner then
                // fills the container width.
                layoutParams = FrameLayout.LayoutParams(widthPx, heightPx)
            }

            // Must run before setListener, because the listener reads adUnits[placement]!! when it
            // is built. A second banner with the same placement replaces the earlier entry.
            adUnits[placement] = AdUnit(adUnitId, placement, this, container)

            // With a null container the view stays detached; showAdView can attach it later.
            container?.addView(this)
            if (!isDisabled && this.visibility == View.GONE) {
                this.visibility = View.VISIBLE
            }
            if (!isDisabled && container?.visibility == View.GONE) {
                container.visibility = View.VISIBLE
            }

            setListener(object : MaxAdViewAdListener {
                // Captured once when the listener is created. onAdLoadFailed uses this copy, while
                // onAdLoaded reads adUnits[placement] again at event time.
                val adUnit = adUnits[placement]!!

                // Turns the MaxError code into a label for the failure event; any code not listed
                // becomes "UNKNOWN".
                fun getErrorType(error: MaxError): String {
                    return when(error.code) {
                        -1 -> "UNSPECIFIED"
                        -1000 -> "NETWORK_ERROR"
                        -1001 -> "NETWORK_TIMEOUT"
                        -1009 -> "NO_NETWORK"
                        -5001 -> "AD_LOAD_FAILED"
                        -5601 -> "NO_ACTIVITY"
                        -5602 -> "DONT_KEEP_ACTIVITIES_ENABLED"
                        -23 -> "FULLSCREEN_AD_ALREADY_SHOWING"
                        -24 -> "FULLSCREEN_AD_NOT_READY"
                        204 -> "NO_FILL"
                        else -> "UNKNOWN"
                    }
                }

                // Marks the unit loaded, which showAdView requires before it moves the view. It
                // then applies the disabled state to the view and container and finally passes the
                // view to the caller's listener.
                override fun onAdLoaded(ad: MaxAd) {
                    Log.d(TAG, "onAdLoaded(${adInfo(ad)})")
                    Log.d(TAG, ">> ${waterfallInfo(ad.waterfall)}")
                    adUnits[placement]?.let {
                        val view = (it.adObject as MaxAdView)
                        Log.d(
                              TAG,
                              "Ad layout size = ${view.layoutParams.width}x${view.layoutParams.height}"
                        )
                        // The analytics event is sent only when isDebugOrTest returns false.
                        if (!isDebugOrTest(null)) context.logEventWithBundle("applovin_banner_loaded",
                              bundleOf("placement" to ad.placement, "network" to ad.networkName)
                        )
                        it.loaded = true
                        // With no container, neither visibility nor auto-refresh is touched; only
                        // the loaded flag and the listener call happen.
                        it.container?.let { container ->
                            if (isDisabled) {
                                // Ads were disabled while this load was in flight. Stopping
                                // auto-refresh keeps the banner from loading again until
                                // refreshBannerAd, resumeAd or enableAds starts it.
                                Log.w(TAG, "Ad loaded but banner disabled, pause banner ad")
                                if (view.visibility == View.VISIBLE) view.visibility = View.GONE
                                if (container.visibility == View.VISIBLE) container.visibility = View.GONE
                                view.stopAutoRefresh()
                            } else {
                                container.takeIf { it.visibility == View.GONE }?.run {
                                    visibility = View.VISIBLE
                                }
                                if (view.visibility == View.GONE) {
                                    view.visibility = View.VISIBLE
                                }
                                view.startAutoRefresh()
                            }
                        }
                        listener?.let { loaded -> loaded(it.adObject as MaxAdView) }
                    }
                }

                // networks is the comma-joined list of mediated network names in the waterfall, or
                // null when the error has no waterfall. No retry is scheduled for banners here.
                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    val networks = error.waterfall?.networkResponses?.joinToString { it.mediatedNetwork.name }
                    Log.d(TAG, "onBannerFailed(${adUnit.name}, $networks, ${error.code} : ${error.message}")
                    error.waterfall?.let { Log.d(TAG, ">> ${waterfallInfo(it)}" ) }
                    val view = (adUnit.adObject as MaxAdView)
                    // Hides only the container; the view itself and the loaded flag are left as
                    // they were.
                    if (hideWhenFailed) {
                        adUnit.container?.visibility = View.GONE
                    }
                    // Unlike the other banner callbacks, this one passes the view to
                    // isDebugOrTest.
                    if (!isDebugOrTest(view))
                        context.logEventWithBundle("applovin_banner_failed",
                              bundleOf("placement" to adUnit.name, "network" to networks, "code" to getErrorType(error), "message" to "${error.code}:${error.message}")
                        )
                }

                override fun onAdClicked(ad: MaxAd) {
                    Log.d(TAG, "onAdClicked(${ad.placement}-${ad.networkName})")
                    if (!isDebugOrTest(null))
                        // A null placement is logged as an empty string.
                        context.logEventWithParam("applovin_banner_clicked", "placement", ad.placement ?: "")
                }

                override fun onAdDisplayed(ad: MaxAd) {
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    Log.d(TAG, "onAdDisplayFailed(${ad.placement}-${ad.networkName}): ${error.message}")
                }

                override fun onAdHidden(ad: MaxAd) {

                }

                override fun onAdCollapsed(ad: MaxAd) {
                    Log.d(TAG, "onAdCollapsed(${ad.placement}-${ad.networkName})")
                }

                override fun onAdExpanded(ad: MaxAd) {
                    Log.d(TAG, "onAdExpanded(${ad.placement}-${ad.networkName})")
                }
            })

        }
        AmazonAPS.initAdView(context, ad, height)
        return ad
    }

    /**
     * Moves a loaded banner into container and records it as the unit's container, so later pause,
     * resume and enable calls act on the new parent. With a null container the view is only
     * detached. An unloaded unit with hideWhenNotLoaded hides its old container, and an unknown
     * name does nothing.
     */
    fun showAdView(context: Context, adName: String, container: ViewGroup?, hideWhenNotLoaded: Boolean) {
        adUnits[adName]?.let { unit ->
            Log.d(TAG, "showAdView - $adName")
            if (unit.loaded) {
                val view = unit.adObject as MaxAdView
                // Detaching first is required because ViewGroup.addView throws
                // IllegalStateException for a child that already has a parent.
                view.parent?.let { parent ->
                    (parent as ViewGroup).removeView(view)
                }
                if (container != null) {
                    unit.container = container
                    container.addView(view)
                    container.visibility = View.VISIBLE
                    view.visibility = View.VISIBLE
                }
            } else if (hideWhenNotLoaded) {
                Log.d("Ads", "Ad $adName not loaded")
                unit.container?.visibility = View.GONE
            }
        }
    }

    /**
     * Registers the interstitial under adName but starts no load itself. retryAttempt is a local
     * captured by the listener, so it counts consecutive failures for this one ad and is reset on
     * each successful load.
     */
    override fun createInterstitial(context: Activity, adName: String, adUnitId: String): MaxInterstitialAd {
        return MaxInterstitialAd(adUnitId, context).apply {
            var retryAttempt = 0
            adUnits[adName] = AdUnit(adUnitId, adName, this)
            setListener(object : MaxAdListener {
                val adUnit = adUnits[adName]!!

                override fun onAdLoaded(ad: MaxAd) {
                    Log.d(TAG, "${adUnit.name} - onAdLoaded")
                    retryAttempt = 0
                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    Log.d(TAG, "${adUnit.name} - onAdLoadFailed: ${error.code}, ${error.message}")

                    // Interstitial ad failed to load
                    // Retry with exponentially higher delays, up to a maximum delay of 64 seconds
                    retryAttempt++
                    val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(retryAttempt.coerceAtMost(6)).toLong())

                    // With 2^attempt seconds capped at 2^6, attempt 1 waits 2 s, attempt 3 waits 8
                    // s, and attempt 6 and later wait 64 s. The no-argument Handler binds to the
                    // Looper of the thread running this callback.
                    Handler().postDelayed({
                        // Reads the ad object from the unit when the delay fires, not when it was
                        // scheduled.
                        val ad = (adUnit.adObject as MaxInterstitialAd)
                        ad.loadAd()
                    }, delayMillis)
                }

                // Reloads right away so that a later show has a fresh ad.
                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    Log.d(TAG, "${adUnit.name} - onAdDisplayFailed")
                    val ad = (adUnit.adObject as MaxInterstitialAd)
                    ad.loadAd()
                }

                override fun onAdDisplayed(ad: MaxAd) {
                    Log.d(TAG, "${adUnit.name} - onAdDisplayed")
                }

                override fun onAdClicked(ad: MaxAd) {
                    Log.d(TAG, "${adUnit.name} - onAdClicked")
                }

                // A shown interstitial cannot be shown again, so a new one is requested as soon as
                // it closes.
                override fun onAdHidden(ad: MaxAd) {
                    Log.d(TAG, "${adUnit.name} - onAdHidden")
                    val ad = (adUnit.adObject as MaxInterstitialAd)
                    ad.loadAd()
                }
            })
        }
    }

    fun showConsentFlow(context: Activity) {
        // Any error from the consent flow is only logged.
        AppLovinSdk.getInstance(context).cmpService.showCmpForExistingUser(context) { error ->
            if (error != null) Log.d(TAG, error.message)
        }
    }

    /**
     * True only when the SDK configuration reports the GDPR consent geography.
     */
    fun isGDPRAffectToUser(context: Activity): Boolean {
        return AppLovinSdk.getInstance(context).configuration.consentFlowUserGeography ==
              AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR
    }

    override fun showMediationDebugger(context: Activity) {
        AppLovinSdk.getInstance(context).showMediationDebugger()
    }

    /**
     * Hides every View-type unit and its ViewGroup parent; interstitial and rewarded units are not
     * Views and are skipped. Auto-refresh keeps running, and onAdLoaded stops it on the next load
     * while the flag is set.
     */
    override fun disableAds() {
        Log.d(TAG, "disableAds")
        isDisabled = true
        adUnits.forEach { (_, adUnit) ->
            (adUnit.adObject as? View)?.apply {
                this.visibility = View.GONE
                (this.parent)?.let {
                    if (it is ViewGroup) it.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Does nothing while disabled. adName must name a banner unit, since the ad object is cast to
     * MaxAdView.
     */
    override fun refreshBannerAd(context: Activity, adName: String) {
        if (isDisabled) return
        adUnits[adName]?.let {
            if (it.container?.visibility == View.GONE) it.container?.visibility = View.VISIBLE
            (it.adObject as MaxAdView).startAutoRefresh()
        }
    }

    /**
     * Stops refresh on every banner but leaves visibility unchanged.
     */
    override fun pauseAdView(activity: Activity) {
        Log.d(TAG, "pauseAdView")
        adUnits.forEach { (_, adUnit) ->
            when (adUnit.adObject) {
                is MaxAdView -> (adUnit.adObject as MaxAdView).stopAutoRefresh()
            }
        }
    }

    override fun resumeAdView(activity: Activity) {
        Log.d(TAG, "resumeAdView")
        // Ads stay off after disableAds; otherwise enableAds shows them and restarts the refresh.
        if (!isDisabled) enableAds()
    }

    /**
     * Destroys every banner and interstitial in adUnits, then the rewarded ad held in rewardedAd.
     */
    override fun destroyAdView() {
        Log.d(TAG, "destroyAdView")
        adUnits.forEach { (_, adUnit) ->
            when (adUnit.adObject) {
                is MaxAdView -> (adUnit.adObject as MaxAdView).destroy()
                is MaxInterstitialAd -> (adUnit.adObject as MaxInterstitialAd).destroy()
            }
        }
        rewardedAd?.destroy()
    }

    /**
     * Clears the flag, then for each unit shows the banner view, shows the container when it is a
     * View, and restarts banner refresh. Units that are not banners pass through every step
     * unchanged.
     */
    override fun enableAds() {
        Log.d(TAG, "enableAds")
        isDisabled = false
        adUnits.forEach { (_, adUnit) ->
            when(adUnit.adObject) {
                is MaxAdView -> (adUnit.adObject as MaxAdView).visibility = View.VISIBLE
            }
            when(adUnit.container) {
                is View -> (adUnit.container as View).visibility = View.VISIBLE
            }
            when(adUnit.adObject) {
                is MaxAdView -> (adUnit.adObject as MaxAdView).startAutoRefresh()
            }
        }
    }

    /**
     * Hides one named unit and its container and stops its refresh without setting isDisabled, so
     * resumeAd can bring it back.
     */
    override fun pauseAd(adName: String) {
        adUnits[adName]?.let { adUnit ->
            when(adUnit.adObject) {
                is View -> (adUnit.adObject as View).visibility = View.GONE
            }
            when(adUnit.container) {
                is View -> (adUnit.container as View).visibility = View.GONE
            }
            when(adUnit.adObject) {
                is MaxAdView -> (adUnit.adObject as MaxAdView).stopAutoRefresh()
            }
        }
    }

    /**
     * Does nothing while disabled, so a single unit cannot be resumed past disableAds.
     */
    override fun resumeAd(adName: String) {
        if (isDisabled) return
        adUnits[adName]?.let { adUnit ->
            when(adUnit.container) {
                is View -> (adUnit.container as View).visibility = View.VISIBLE
            }
            when(adUnit.adObject) {
                is View -> (adUnit.adObject as View).visibility = View.VISIBLE
            }
            when(adUnit.adObject) {
                is MaxAdView -> (adUnit.adObject as MaxAdView).startAutoRefresh()
            }
        }
    }

    /**
     * Returns true only when the unit exists and its ad is ready; adName must name a rewarded unit
     * because of the cast. A missing unit and a not-ready ad each log their own warning.
     */
    override fun showRewardedAd(adName: String): Boolean {
        adUnits[adName]?.let { adUnit ->
            val ad = adUnit.adObject as MaxRewardedAd
            if (ad.isReady) {
                ad.showAd()
                return true
            } else {
                Log.w(TAG, "Rewarded Ad is not ready")
            }
        }
        if (!adUnits.containsKey(adName)) Log.w(TAG, "Rewarded Ad unit not found")
        return false
    }

    fun loadRewardedAd() {
        // Does nothing until initRewardedAd has stored an ad.
        rewardedAd?.loadAd()
    }

    /**
     * Stores the ad both in rewardedAd and in adUnits, installs the listener and then starts the
     * first load.
     */
    override fun initRewardedAd(
        context: Activity,
        adName: String,
        adUnitId: String,
        onRewardEvent: (amount: Int, type: String) -> Unit
    ) {
        Log.d(TAG, "initRewardedAd($adName)")
        MaxRewardedAd.getInstance(adUnitId, context).apply {
            rewardedAd = this
            adUnits[adName] = AdUnit(adUnitId, adName, this)
            setListener(object : MaxRewardedAdListener {
                // Belongs to the listener object, so it counts consecutive failures for this
                // rewarded ad and is reset on each load.
                var retryAttempt = 0
                val adUnit = adUnits[adName]!!

                override fun onAdDisplayed(ad: MaxAd) {
                    Log.d(TAG, "onAdDisplayed")
                }

                override fun onAdClicked(ad: MaxAd) {
                    Log.d(TAG, "onAdClicked")
                }

                override fun onAdHidden(ad: MaxAd) {
                    Log.d(TAG, "onAdHidden")
                    // Reloads only while isRewarded is false; onUserRewarded sets it to true.
                    if (!isRewarded) loadRewardedAd()
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    Log.d(TAG, "${adUnit.name} - onAdDisplayFailed")
                    if (!isRewarded) this@apply.loadAd()
                }

                override fun onAdLoaded(ad: MaxAd) {
                    Log.d(TAG, "${adUnit.name} - onAdLoaded")
                    retryAttempt = 0
                }

                // Uses the same backoff as interstitials: min(6, attempt) caps the delay at 2^6 =
                // 64 seconds, and attempt 2 waits 4 s.
                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    Log.d(TAG, "${adUnit.name} - onAdLoadFailed")
                    retryAttempt++
                    val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(min(6, retryAttempt)).toLong())

                    Handler().postDelayed({ this@apply.loadAd() }, delayMillis)
                }

                override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                    Log.d(TAG, "${adUnit.name} - onUserRewarded")
                    // Sets the flag before the callback, so the hide and display-failure handlers
                    // see it and skip their reload.
                    isRewarded = true
                    onRewardEvent(reward.amount, reward.label)
                }

                override fun onRewardedVideoStarted(ad: MaxAd) {
                    Log.d(TAG, "onRewardedVideoStarted")
                }

                override fun onRewardedVideoCompleted(ad: MaxAd) {
                    Log.d(TAG, "onRewardedVideoCompleted")
                }
            })
            // Called after setListener so that the first load result reaches the listener.
            loadAd()
        }
    }

    /**
     * Sets MAX as the mediation provider before initializeSdk. The completion callback logs the
     * available networks, sets initialized and then calls onInitialized.
     */
    override fun initialize(
        context: Activity,
        appKey: String,
        debugMode: Boolean,
        onInitialized: () -> Unit
    ) {
        Log.d(TAG, "Initialize AppLovin MAX")
        val sdk = AppLovinSdk.getInstance(context)
        sdk.mediationProvider = AppLovinMediationProvider.MAX
        sdk.initializeSdk { config: AppLovinSdkConfiguration ->
            Log.d(TAG, "AppLovin initialize finished")
            sdk.availableMediatedNetworks.joinToString { it.name }
                .run { Log.d(TAG, "Networks: $this") }
            initialized = true
            onInitialized()
        }
    }
}
