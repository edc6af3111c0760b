/*
 * Search screen of the free edition, which switches between free limits with ads and full limits
 * without them, based on purchase and rewarded-video state. On create it applies the free limits
 * (10-letter words, 3 wildcards) and asks the upgrade manager for the version. The version
 * callback leads either to setupProVersion or to setupAds. setupAds initialises the ad network,
 * places the banner by a remote config value and reads the reward status, while the reward
 * listener lifts the limits when a video pays out. rewardActive is shared by these paths, the
 * options menu and showAlert.
 */
package com.cydaren.scrabbleexpert.free

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import app.analytics.Analytics
import app.config.RemoteConfig
import app.core.AppContext
import app.dialog.DialogBuilder
import app.store.UpgradeManager
import app.store.logEvent
import app.store.showToast
import app.ui.SearchActivity
import app.upgrade.DefaultUpgradeManager
import com.cydaren.ads.AppLovinNetwork
import com.cydaren.ads.RewardStatus
import com.cydaren.anagram.DefinitionActivity
import com.cydaren.scrabbleexpert.french.R

class MainActivity: SearchActivity(), DefinitionActivity.OnDefinitionEvent {

    /**
     * Called by the ad network when a rewarded video pays out; both arguments are ignored. It
     * marks the reward active, logs it, lifts the free limits and thanks the user with a toast.
     */
    private val rewardListener = { _: Int, _: String ->
        rewardActive = true

        AppContext.context.run {
            Analytics.of(this).run {
                logEvent("Rewarded", null)
            }
        }

        featureLimit(false)
        val msg = getString(R.string.msg_rewarded_video_thankyou)
        showToast(msg)
    }
    private val freeModeCallback = { featureLimit(true) }
    private val adNetwork = AppLovinNetwork
    private lateinit var upgradeManager: UpgradeManager
    /**
     * True while a rewarded unlock is in effect; it hides the reward menu item and makes
     * showRewardDialog do nothing.
     */
    private var rewardActive = false
    /**
     * Gates the reward offers in the menu and in showAlert, and the reward status check in
     * setupAds.
     */
    private var upgradeEnabled = true

    override fun onDefinitionStart(word: String, scrabbleMode: Boolean) {}

    override fun onDefinitionFinished(word: String, scrabbleMode: Boolean) {}

    override fun onDefinitionAdLoad(adLayout: LinearLayout) {
        // Loads nothing when the activity is exiting or finishing, so no ad is attached to a
        // closing screen.
        if (!exiting && !isFinishing) {
            Log.d(adNetwork.TAG, "onDefinitionAdLoad")
            // When ads are disabled, in pro mode or after a reward, the slot is set to GONE so it
            // takes no space.
            if (!adNetwork.isDisabled) {
                adLayout.visibility = View.VISIBLE
                adNetwork.initMediumRectangleAd(this, "Definition", adLayout)
                Log.d(adNetwork.TAG, "Init definition ad")
            } else {
                adLayout.visibility = View.GONE
                Log.d("AdsHelper", "Hide definition ad")
            }
        } else {
            Log.d("AdsHelper",
                    "onDefinitionAdLoad, app is closed, not load (Closed=" + exiting + ", Finishing=" + isFinishing + ")")
        }
    }

    /**
     * Pauses and resumes only the slot named Definition, the same key passed to
     * initMediumRectangleAd.
     */
    override fun onDefinitionAdPause(activity: Activity) {
        adNetwork.pauseAd("Definition")
    }

    override fun onDefinitionAdResume(activity: Activity) {
        adNetwork.resumeAd("Definition")
    }

    ///////////////////////////////////////////////
    //  App Life Cycle
    ///////////////////////////////////////////////
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Free limits are set before the version is known; setupProVersion or a valid reward lifts
        // them later.
        maxWildcards = 3
        maxWordSize = 10
        engine.maxWordSize = 10

        upgradeManager = DefaultUpgradeManager(this, 1)
        upgradeManager.setListener(object: UpgradeManager.VersionListener {
            override fun onVersionChecked(version: Int) {
                // The callback treats 1 as upgraded and moves to pro mode with no ads. Any other
                // value sets up ads and the reward flow.
                if (version == 1) {
                    Log.d("UpgradeManager", "VERSION_UPGRADED -> setupProVersion()")
                    setupProVersion()
                } else {
                    Log.d("UpgradeManager", "VERSION_STANDARD-> checkVideoRewardedStatus()")
                    setupAds()
                }
            }
        })
        // The result arrives through the listener set just above, so the listener must be
        // registered before this call.
        upgradeManager.startPurchase()
    }

    override fun onDestroy() {
        upgradeManager.dispose()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The banner slot follows the activity lifecycle: it is resumed here and paused in
        // onPause.
        adNetwork.resumeAd("Banner")
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reloads the banner after a configuration change handled by the activity itself, such as
        // a new screen size.
        adNetwork.refreshBannerAd(this)
    }

    override fun onPause() {
        // The banner is paused before super.onPause runs.
        adNetwork.pauseAd("Banner")
        super.onPause()
    }

    ///////////////////////////////////////////////
    //  Option Menu
    ///////////////////////////////////////////////
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        // Buy Pro shows until a purchase is recorded. The reward item needs upgrades enabled,
        // checkPurchases to pass and no active reward.
        menu.findItem(R.id.menu_buy_pro).isVisible = !upgradeManager.isPurchased
        val upgradable = upgradeEnabled && upgradeManager.checkPurchases()
        menu.findItem(R.id.menu_reward).isVisible = upgradable && !rewardActive
        // Restore is offered only while ads are enabled; the three items after it are always
        // hidden.
        menu.findItem(R.id.menu_restore_pro).isVisible = !adNetwork.isDisabled
        menu.findItem(R.id.menu_cancel_reward).isVisible = false
        menu.findItem(R.id.menu_mediation_test).isVisible = false
        menu.findItem(R.id.menu_user_consent).isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_buy_pro -> upgradeManager.openPaidVersionIfNeeded(this)
            // A click on reward while one is already active is consumed with no action.
            R.id.menu_reward -> if (!rewardActive) {
                logEvent("RewardClicked")
                showRewardDialog()
            }
            R.id.menu_restore_pro -> upgradeManager.restorePurchases()
            // Cancel-reward and cancel-upgrade are consumed with no action; unknown ids go to the
            // superclass.
            R.id.menu_cancel_reward -> {
            }
            R.id.menu_mediation_test -> adNetwork.showMediationDebugger(this)
            R.id.menu_cancel_upgrade -> {
            }

            R.id.menu_user_consent -> {
                adNetwork.showConsentFlow(this)
            }

            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun showAlert(msg: String) {
        // True when no purchase is recorded.
        val hasPurchase = !upgradeManager.isPurchased
        val upgradable = upgradeEnabled
        // Examples: not purchased with upgrades on gives Buy Pro plus "Get Free"; purchased with
        // upgrades on gives only "Get Pro"; purchased with upgrades off falls back to the plain
        // alert of the superclass.
        if (hasPurchase || upgradable) {
            val dialog = DialogBuilder(this)
            dialog.setMessage(text = msg)
            if (hasPurchase) {
                dialog.setNegativeButton(R.string.btn_buy_pro) { _ ->
                    upgradeManager.openPaidVersionIfNeeded(this)
                }
            }
            if (upgradable && hasPurchase) {
                dialog.setPositiveButton(text = "Get Free") { _ -> showRewardDialog() }
            } else if (upgradable) {
                dialog.setPositiveButton(text = "Get Pro") { _ -> showRewardDialog() }
            }
            dialog.show()
        } else {
            super.showAlert(msg)
        }
    }

    /////////////////////////////////
    // A C T I O N S
    /////////////////////////////////
    private fun showRewardDialog(forExpired: Boolean = false) {
        // Does nothing while a reward is active or ads are disabled, so no dialog is offered on
        // top of an unlock.
        if (!rewardActive && !adNetwork.isDisabled) {
            Analytics.of(AppContext.context).logEvent("AskForRewardedVideo", null)

            // Register callback
            adNetwork.initRewardedAd(this, rewardListener)
            // The listener is registered before the dialog appears, so it is in place when the
            // video plays.
            var msgId = R.string.msg_rewarded_video_confirm
            // setupAds passes true after clearing an expired reward, which switches to the renewal
            // message.
            if (forExpired) msgId = R.string.msg_rewarded_video_renew
            val dialog = DialogBuilder(this)
            dialog.setup()
            dialog.setMessage(msgId)
            dialog.setPositiveButton(R.string.btn_watch) { d: DialogBuilder ->
                Analytics.of(AppContext.context).logEvent("ShowRewardedVideo", null)
                // showRewardedAd returns false when no video is ready, and a toast reports it; the
                // dialog closes in both cases.
                if (!adNetwork.showRewardedAd()) {
                    showToast("Video is not ready")
                }
                d.dismiss()
            }
            dialog.setNegativeButton(com.cydaren.ads.R.string.btn_cancel) { d: DialogBuilder ->
                d.dismiss()
            }
            dialog.show()
        }
    }

    /**
     * Applies the free limits when [useFreeMode] is set, else the full ones.
     */
    private fun featureLimit(useFreeMode: Boolean) {
        Log.d("Anagram", "setFeatureLimit($useFreeMode)")

        // Free mode allows words up to 10 letters and 3 wildcards with ads on; full mode allows 15
        // letters and 99 wildcards with ads off. engine.maxWordSize is kept equal to maxWordSize,
        // and the offered sizes come from the matching string array.
        if (useFreeMode) {
            maxWordSize = 10
            maxWildcards = 3
            engine.maxWordSize = maxWordSize
            val availableSizes = resources.getStringArray(R.array.search_length_free)
            setAvailableWordSizes(availableSizes)
            adNetwork.enableAds()
        } else {
            maxWordSize = 15
            maxWildcards = 99
            engine.maxWordSize = maxWordSize
            val availableSizes = resources.getStringArray(R.array.search_length_pro)
            setAvailableWordSizes(availableSizes)
            adNetwork.disableAds()
        }
    }

    private fun setupProVersion(showBadge: Boolean = true) {
        Log.d(adNetwork.TAG, "setupProVersion")
        // The Pro title and icon are set only when showBadge is true, the default that the version
        // callback uses.
        if (showBadge) {
            supportActionBar?.setTitle(getString(com.cydaren.ads.R.string.app_name) + " Pro")
            supportActionBar?.setIcon(R.mipmap.icon_pro)
        }
        adNetwork.disableAds()
        featureLimit(false)
        // Clears the padding of adLayout4 and replaces onSearchDone with a no-op, so searches no
        // longer trigger the version recheck set up in setupAds.
        binding.adLayout4.setPadding(0, 0, 0, 0)
        onSearchDone = {}
    }

    /**
     * Falls back to the free limits if needed, then sets up the banner ad and the reward status.
     */
    private fun setupAds() {
        // Sets up no ads for an activity that is already finishing.
        if (isFinishing) return
        // A maxWordSize of 15 means the full limits set by featureLimit(false) are in force; if
        // so, the standard title, icon and free word sizes are restored.
        if (maxWordSize == 15) {
            supportActionBar?.setTitle(getString(com.cydaren.ads.R.string.app_name))
            supportActionBar?.setIcon(R.mipmap.ic_launcher)

            val appPackage = applicationContext.packageName
            // In this fallback a package name containing "french" or "dutch" keeps 99 wildcards;
            // any other package gets 3.
            maxWildcards = if (appPackage.contains("french") || appPackage.contains("dutch")) 99 else 3

            maxWordSize = 10
            engine.maxWordSize = 10
            setAvailableWordSizes(resources.getStringArray(R.array.search_length_free))
        }

        adNetwork.initialize(this) {
            // The remote Long is narrowed with toInt() before it picks a slot.
            val bannerPosLong = RemoteConfig.of(AppContext.context).getLong("SX_AD_BANNER_POSITION")
            val bannerPos = bannerPosLong.toInt()
            if (!engine.wordList.definitionAvailable) {
                // No definition available
                binding.adLayout4.setPadding(0, 0, 0, 0)
            }
            // Values 1 to 4 pick the matching slot; anything else, such as 0, falls back to
            // adLayout4.
            when (bannerPos) {
                1 -> it.initBannerAd(this@MainActivity, binding.adLayout1)
                2 -> it.initBannerAd(this@MainActivity, binding.adLayout2)
                3 -> it.initBannerAd(this@MainActivity, binding.adLayout3)
                4 -> it.initBannerAd(this@MainActivity, binding.adLayout4)
                else -> it.initBannerAd(this@MainActivity, binding.adLayout4)
            }
            if (upgradeEnabled) {
                val status = adNetwork.checkVideoRewardedStatus(this)
                Log.d("Anagram", "RewardStatus = $status")
                // NONE keeps the free limits. EXPIRED also keeps them, clears the stored reward
                // and offers a renewal dialog. REWARDED lifts the limits; other statuses change
                // nothing.
                rewardActive = status == RewardStatus.REWARDED
                when (status) {
                    RewardStatus.NONE -> featureLimit(true)
                    RewardStatus.EXPIRED -> {
                        featureLimit(true)
                        adNetwork.clearRewardedInfo(this)
                        showRewardDialog(true)
                    }

                    RewardStatus.REWARDED -> featureLimit(false)
                    else -> {}
                }
            }
        }

        // Definition
        DefinitionActivity.setOnDefinitionEvent(this)
        // After each search the version is rechecked, so a purchase made in the meantime reaches
        // onVersionChecked. setupProVersion replaces this with a no-op.
        onSearchDone = {
            upgradeManager.recheckVersion(true)
        }
    }
}
