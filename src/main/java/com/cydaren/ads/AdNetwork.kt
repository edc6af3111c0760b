/*
 * Base class for one ad network: subclasses supply SDK startup, ad view creation, interstitials
 * and rewarded playback, while this class looks up unit ids by name in an AdsConfig, sizes banners
 * and medium rectangles, and stores reward grants. The public initialize must run first, because
 * with a null adsConfig every banner, MRec and rewarded lookup here does nothing. Reward grants
 * are kept per ad name in UpgradePrefs under the keys rewarded_<name>_start, _amount and _type,
 * and checkVideoRewardedStatus reads them back as a span of days from the start time. disableAds
 * and enableAds change the visibility of every unit in adUnits whose adObject is a View.
 */
package com.cydaren.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.preference.PreferenceManager
import app.core.AppContext
import app.store.UpgradePrefs
import app.store.appInfo
import com.applovin.mediation.ads.MaxAdView
import java.util.Calendar
import java.util.Locale

abstract class AdNetwork() {
    open val TAG = "AdNetwork"

    data class AdUnit(
        var id: String,
        var name: String,
        var adObject: Any? = null,
        var container: ViewGroup? = null,
        var loaded: Boolean = false,
        var frequency: String = ""
    ) {
        /**
         * The name is lowercased with the default locale, so "Test Banner" or "MY_TEST" both count
         * as test units.
         */
        val isTest get() = name.lowercase(Locale.getDefault()).contains("test")
    }

    private var adsConfig: AdsConfig? = null
    /**
     * Map keys are never read in this class: adUnitFromId searches the values by id, and
     * disableAds and enableAds walk every entry.
     */
    val adUnits: MutableMap<String, AdUnit> = mutableMapOf()

    protected var initialized: Boolean = false
    var isDisabled: Boolean = false
    var isRewarded: Boolean = false

    abstract val TEST_UNIT_MEDIUM_REC: String
    abstract val TEST_UNIT_REWARDED_VIDEO: String
    abstract val TEST_UNIT_BANNER: String

    // the stored value is ignored, test units are never used
    var useTestUnit = false
        get() = false
    var testMode = false

    abstract val xmlTag: String

    var rewardEvent: (Int, String) -> Unit = { _, _ -> }
    var rewardAdUnitId: String = ""

    protected abstract fun initialize(
        activity: Activity,
        appId: String,
        isTest: Boolean,
        onInitialized: () -> Unit
    )

    /**
     * UI related
     */
    abstract fun createAdView(
        activity: Activity,
        adName: String,
        adId: String,
        container: ViewGroup?,
        adHeight: Int = ViewGroup.LayoutParams.MATCH_PARENT,
        adWidth: Int = ViewGroup.LayoutParams.MATCH_PARENT,
        hideWhenFailed: Boolean = false,
        keywords: String = "",
        listener: ((MaxAdView) -> Unit)? = null
    ): MaxAdView?

    abstract fun createInterstitial(context: Activity, adName: String, adUnitId: String): Any?

    open fun isDebugOrTest(adView: View?): Boolean = false

    /**
     * firstNotNullOf throws NoSuchElementException when no unit has this id; if several match, the
     * first one in map iteration order is returned.
     */
    fun adUnitFromId(adUnitId: String): AdUnit =
        adUnits.firstNotNullOf { (_, unit) -> unit.takeIf { it.id == adUnitId } }

    abstract fun initRewardedAd(
        activity: Activity,
        adName: String,
        adId: String,
        rewardEvent: (Int, String) -> Unit
    )

    abstract fun showRewardedAd(adName: String = "Rewarded"): Boolean
    abstract fun showMediationDebugger(activity: Activity)
    abstract fun destroyAdView()
    abstract fun pauseAdView(activity: Activity)
    abstract fun resumeAdView(activity: Activity)
    abstract fun pauseAd(adName: String)
    abstract fun resumeAd(adName: String)
    abstract fun refreshBannerAd(activity: Activity, adName: String = "Banner")

    fun initBannerAd(
        context: Activity,
        bannerLayout: LinearLayout,
        adName: String = "Banner",
        keywords: String = ""
    ) {
        if (isDisabled) return
        // Existing children are cleared so that a repeated call replaces the banner instead of
        // stacking a second one in the same layout.
        if (bannerLayout.childCount > 0) {
            Log.w(TAG, "Banner ad is already exists, remove it.")
            bannerLayout.removeAllViews()
        }
        if (bannerLayout.visibility == View.GONE)
            bannerLayout.visibility = View.VISIBLE

        // If no unit is configured for adName, nothing is created and nothing is logged; the
        // unit's APS slot is set before the view is built.
        adsConfig?.getAdUnit(adName)?.let { unit ->
            AmazonAPS.setAdSlotId(unit.apsSlot)
            createBanner(context, "Banner", unit.id, bannerLayout, calculateBannerHeight(), keywords)
        }
    }

    fun initMediumRectangleAd(
        context: Activity,
        adName: String,
        adLayout: LinearLayout,
        hideWhenFailed: Boolean = false,
        keywords: String = ""
    ) {
        if (isDisabled) return
        if (adLayout.childCount > 0) {
            Log.w(TAG, "MRec ad is already exists, remove it.")
            adLayout.removeAllViews()
        }

        // A missing config or a missing unit both fall through to the warning below; the return
        // stops it from being logged after a successful create.
        adsConfig?.getAdUnit(adName)?.let { adUnit ->
            AmazonAPS.setAdSlotId(adUnit.apsSlot)
            createMediumRectangleAd(
                context,
                adName,
                adUnit.id,
                adLayout,
                hideWhenFailed,
                keywords
            )
            return
        }
        Log.w(TAG, "MRec Ad unit not found ($adName).")
    }

    fun saveRewarded(context: Activity, adName: String, amount: Int, type: String) {
        Log.d(TAG, "saveRewarded, amount = $amount")
        // A zero amount is stored as 1 and a blank type as "day", so every saved grant lasts at
        // least one day from now.
        context.securePrefs().edit()
            .putLong("rewarded_${adName}_start", System.currentTimeMillis())
            .putInt("rewarded_${adName}_amount", if (amount == 0) 1 else amount)
            .putString("rewarded_${adName}_type", type.ifBlank { "day" })
            .apply()
    }

    private fun Context.securePrefs(): UpgradePrefs =
        UpgradePrefs(
            this,
            PreferenceManager.getDefaultSharedPreferences(this),
            appInfo().storeKey
        )

    fun checkVideoRewardedStatus(
        context: Context,
        adName: String = "Rewarded"
    ): RewardStatus {
        val prefs = context.securePrefs()
        val rewardedAmt = prefs.getInt("rewarded_${adName}_amount", 0)
        Log.d(TAG, "checkVideoRewardedStatus, rewardedAmt = $rewardedAmt")
        // The type key is never consulted: amount is always counted as calendar days. For example,
        // amount 3 saved on day D at 10:00 is REWARDED until day D+3 at 10:00 and EXPIRED after
        // that. An amount of 0 or a missing key gives NONE.
        if (rewardedAmt > 0) {
            val start = prefs.getLong("rewarded_${adName}_start", 0L)
            val cal = Calendar.getInstance()
            cal.timeInMillis = start
            cal.add(Calendar.DATE, rewardedAmt)
            return if (cal.after(Calendar.getInstance()))
                RewardStatus.REWARDED
            else
                RewardStatus.EXPIRED
        }
        return RewardStatus.NONE
    }

    fun makeRewardedExpire(
        context: Context,
        adName: String = "Rewarded"
    ) {
        Log.d(TAG, "makeRewardedExpire")
        // Only the start time is reset to the epoch, so the amount stays above zero and
        // checkVideoRewardedStatus reports EXPIRED, not NONE.
        context.securePrefs().edit()
            .putLong("rewarded_${adName}_start", 0L)
            .apply()
    }

    fun clearRewardedInfo(
        context: Context,
        adName: String = "Rewarded"
    ) {
        Log.d(TAG, "clearRewardedInfo")
        // Removing all three keys makes checkVideoRewardedStatus return NONE afterwards, unlike
        // makeRewardedExpire.
        val editor = context.securePrefs().edit()
        editor.putInt("rewarded_${adName}_amount", 0)
        editor.remove("rewarded_${adName}_amount")
        editor.remove("rewarded_${adName}_start")
        editor.remove("rewarded_${adName}_type")
        editor.apply()
    }

    fun initRewardedAd(
        context: Activity,
        adName: String,
        rewardEvent: (Int, String) -> Unit
    ) {
        // id from  AdsConfig
        adsConfig?.getAdUnit(adName)?.let { adUnit ->
            initRewardedAd(context, adUnit.name, adUnit.id) { amount, type ->
                saveRewarded(context, adName, amount, type)
                rewardEvent(amount, type)
            }
        }
    }

    open fun createMediumRectangleAd(
        context: Activity,
        adName: String,
        adUnitId: String,
        adLayout: ViewGroup? = null,
        hideWhenFailed: Boolean = false,
        keywords: String = "",
        listener: ((MaxAdView) -> Unit)? = null
    ): ViewGroup? {
        // A medium rectangle is 250 high and 300 wide, passed in createAdView's height-then-width
        // order.
        return createAdView(
            context,
            adName,
            adUnitId,
            adLayout,
            250,
            300,
            hideWhenFailed,
            keywords,
            listener
        )
    }

    open fun createBanner(
        context: Activity,
        adName: String,
        adUnitId: String,
        container: ViewGroup?,
        bannerHeight: Int,
        keywords: String,
    ): ViewGroup? = createAdView(context, adName, adUnitId, container, adHeight = bannerHeight, hideWhenFailed = false, keywords = keywords)

    open fun disableAds() {
        Log.d(TAG, "disableAds (base)")
        isDisabled = true
        adUnits.forEach {
            // Only View ad objects are affected; their parent container is hidden too, so no empty
            // space is left where the ad was.
            if (it.value.adObject is View) {
                (it.value.adObject as View).visibility = View.GONE
                ((it.value.adObject as View).parent as? ViewGroup)?.visibility = View.GONE
            }
        }
    }

    open fun enableAds() {
        Log.d(TAG, "enableAds (base)")
        isDisabled = false
        adUnits.forEach {
            if (it.value.adObject is View) {
                (it.value.adObject as View).visibility = View.VISIBLE
                ((it.value.adObject as View).parent as? ViewGroup)?.visibility = View.VISIBLE
            }
        }
    }

    fun initialize(
        context: Activity,
        fromRemoteConfig: Boolean = true,
        onInitialized: (AdNetwork) -> Unit
    ) {
        // On a repeat call the SDK is not started again: ads are re-enabled and onInitialized runs
        // right away, inside this call.
        if (!isInitialized()) {
            Log.d(TAG, "initialize network mediation")
            // Without remote config, the subclass is started with an empty app id, and adsConfig
            // stays null, so name-based ad lookups do nothing.
            if (fromRemoteConfig) {
                adsConfig = AdsConfig.fromRemoteConfigOrResource(context)
                adsConfig?.let { adsConfig ->
                    if (!adsConfig.apsAppId.isBlank()) {
                        AmazonAPS.initialize(context, adsConfig.apsAppId)
                    }
                    // If no config is loaded, isDisabled is set and onInitialized is never called.
                    initialize(context, adsConfig.appId, false) {
                        onInitialized(this)
                    }
                } ?: run { isDisabled = true }
            } else
                initialize(context, "", false) {
                    onInitialized(this)
                }
        } else {
            Log.d(TAG, "Network Mediation is already initialized")
            initialized = true
            enableAds()
            onInitialized(this)
        }
    }

    fun isInitialized(): Boolean = initialized

    /** Banner height in dp: 90 on a tablet, else 50. */
    fun calculateBannerHeight(): Int =
        if (AppContext.context.resources.configuration.smallestScreenWidthDp >= 600) 90 else 50
    /**
     * This overload stores and looks up its grant under the name "Rewarded".
     */
    fun initRewardedAd(context: Activity, rewardEvent: (Int, String) -> Unit) =
        initRewardedAd(context, "Rewarded", rewardEvent)
}
