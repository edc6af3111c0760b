/*
 * Robolectric tests of the free edition's main screen, started with the French word list and a
 * startup-dialog version already stored. Each test drives searches, menu items and dialogs, then
 * checks the title, logo, number of length choices, ad state and store intents. A purchase queued
 * with buy() is followed by a search or a Restore before the tests expect Pro behaviour. Reward
 * tests move the stored reward start back in whole days through UpgradePrefs to step between
 * rewarded and expired. Banner placement and ad config come from JVM system properties, and app
 * state is reset both before and after each test.
 */
package com.cydaren.scrabbleexpert

import android.app.Activity
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import app.store.UpgradeManager
import app.store.UpgradePrefs
import app.store.appInfo
import app.upgrade.DefaultUpgradeManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.applovin.mediation.ads.MaxAdView
import com.cydaren.ads.AppLovinNetwork
import com.cydaren.ads.RewardStatus
import com.cydaren.scrabbleexpert.TestSupport.idle
import com.cydaren.scrabbleexpert.free.MainActivity
import com.cydaren.scrabbleexpert.french.R
import common.App
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FreeEditionTest {
    /**
     * A getter, so every use fetches the application from RuntimeEnvironment at that moment
     * instead of holding one reference.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The four banner slots in screen order; bannerLayouts filters this list, so its result keeps
     * the same order.
     */
    private val adLayouts = listOf(R.id.adLayout1, R.id.adLayout2, R.id.adLayout3, R.id.adLayout4)
    /**
     * Store page of the paid edition that every Buy Pro path must open, compared with the intent's
     * data string.
     */
    private val storePage = "market://details?id=com.cydaren.scrabbleexpert.french.pro"
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, used to move the reward start
     * back by whole days.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Before
    fun setUp() {
        // Storing a word list and a startup-dialog version keeps the word list chooser and the
        // what's-new dialog from opening at start, so the start-up dialogs do not satisfy the
        // dialog lookups in these tests.
        prefs.edit().putString("Dictionary", "French").putString("StartupDialogVersion", "1.0").commit()
        TestSupport.resetAppState()
    }

    @After
    fun tearDown() {
        TestSupport.resetAppState()
        // System properties are JVM-wide and outlive a test, so the banner position and ad config
        // set by some tests are removed here.
        System.clearProperty("SX_AD_BANNER_POSITION")
        System.clearProperty("ads_config")
    }

    /**
     * setup() takes MainActivity through create, start and resume; idling afterwards lets work
     * posted during start run before the test looks at the screen.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    /**
     * Queues a completed purchase of upgrade_pro with token "token" for the billing client; the
     * tests expect the screen to change only after a later search or Restore.
     */
    private fun buy() = BillingClient.standInPurchases.add(Purchase(listOf("upgrade_pro"), "token"))

    private val MainActivity.barTitle get() = supportActionBar!!.title.toString()

    /**
     * Resource id the toolbar logo was created from, read through Robolectric's shadow; it tells
     * the free launcher icon apart from the Pro icon.
     */
    private val MainActivity.icon get() = shadowOf(findViewById<Toolbar>(R.id.toolbar).logo).createdFromResId

    /**
     * Entry count of the word-length spinner: 10 in the free edition (Any length plus 2 to 10
     * letters) and 15 once Pro or a reward lifts the limit.
     */
    private val MainActivity.sizes get() = findViewById<Spinner>(R.id.spnSearchSize).adapter.count

    /**
     * The menu is invalidated and the looper idled first, so the item's visibility reflects the
     * current state rather than an earlier menu build.
     */
    private fun MainActivity.menuItem(id: Int): MenuItem {
        invalidateOptionsMenu()
        idle()
        return findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)
    }

    /**
     * Only types the letters and clicks Search; unlike search it neither waits nor checks the
     * status, for cases where a limit dialog opens instead.
     */
    private fun MainActivity.enter(letters: String) {
        findViewById<EditText>(R.id.edSearch).setText(letters)
        findViewById<View>(R.id.btnSearch).performClick()
    }

    private fun MainActivity.search(letters: String) {
        enter(letters)
        val status = findViewById<TextView>(R.id.statusText)
        // Waits until the Search button is enabled again and the status line is non-empty, which
        // this test treats as the search having finished.
        TestSupport.waitFor("search") { findViewById<View>(R.id.btnSearch).isEnabled && status.text.isNotEmpty() }
        idle()
        // The status text is the failure message, so a limit or error text is shown when "words
        // found" is missing.
        assertTrue(status.text.toString(), "words found" in status.text)
    }

    /**
     * A slot counts only when its first child is a MaxAdView; an empty slot, or one whose first
     * child is another view, is left out.
     */
    private fun MainActivity.bannerLayouts() =
        adLayouts.filter { id -> findViewById<android.view.ViewGroup>(id).let { it.childCount > 0 && it.getChildAt(0) is MaxAdView } }

    /**
     * Most recently shown MaterialDialog with a visible text containing text; last throws
     * NoSuchElementException when none matches, which fails the test.
     */
    private fun dialogSaying(text: String) = TestSupport.shownDialogs().filterIsInstance<MaterialDialog>()
        .last { dialog -> TestSupport.visibleTexts(dialog.window!!.decorView).any { text in it } }

    private fun MaterialDialog.click(which: WhichButton) = getActionButton(which).performClick()

    private fun assertOpensStorePage(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(storePage, intent.dataString)
    }

    /**
     * Before the purchase is noticed: free title and icon, 10 lengths, ads on, Buy Pro visible and
     * versionType 0. After buy() and a search: Pro title and icon, 15 lengths, ads off and Buy Pro
     * hidden. The last search has 11 letters and 4 wildcards, over both free limits, and no dialog
     * may open.
     */
    @Test
    fun upgradeCheckKeepsTheFreeEditionUntilTheStoreListsThePurchase() {
        val activity = start().get()
        assertEquals("Word Expert French", activity.barTitle)
        assertEquals(R.mipmap.ic_launcher, activity.icon)
        assertEquals(10, activity.sizes)
        assertFalse(AppLovinNetwork.isDisabled)
        assertTrue(activity.menuItem(R.id.menu_buy_pro).isVisible)
        assertEquals(0, App.versionType)

        buy()
        activity.search("CHAT")
        assertEquals("Word Expert French Pro", activity.barTitle)
        assertEquals(R.mipmap.icon_pro, activity.icon)
        assertEquals(15, activity.sizes)
        assertTrue(AppLovinNetwork.isDisabled)
        assertFalse(activity.menuItem(R.id.menu_buy_pro).isVisible)
        activity.search("ABCDEFGHIJK????")
        assertTrue(TestSupport.shownDialogs().isEmpty())
    }

    /**
     * Both the Buy Pro menu item and the negative button of the word-length limit dialog must open
     * the paid edition's store page.
     */
    @Test
    fun buyProOpensThePaidVersionStorePage() {
        val activity = start().get()
        shadowOf(activity).clickMenuItem(R.id.menu_buy_pro)
        assertOpensStorePage(shadowOf(activity).nextStartedActivity)

        // 11 letters are one more than the free limit of 10, so the limit dialog opens instead of
        // a search.
        activity.enter("ABCDEFGHIJK")
        dialogSaying(activity.getString(R.string.msg_word_length_limited, 10)).click(WhichButton.NEGATIVE)
        assertOpensStorePage(shadowOf(activity).nextStartedActivity)
    }

    /**
     * AB???? has 4 wildcards, one over the free limit of 3, so the wildcard dialog leads to the
     * watch-video confirmation, and with no video loaded a not-ready toast follows. Through the
     * reward menu item the reward is expected to be granted: 15 lengths, ads off, the item hidden
     * and status REWARDED, while versionType stays 0 because no purchase was made.
     */
    @Test
    fun rewardedVideoLiftsTheFreeLimits() {
        val activity = start().get()
        val watchText = activity.getString(R.string.msg_rewarded_video_confirm)
        activity.enter("AB????")
        dialogSaying(activity.getString(R.string.msg_wildcard_limited, 3)).click(WhichButton.POSITIVE)
        dialogSaying(watchText).click(WhichButton.POSITIVE)
        assertEquals("Video is not ready", ShadowToast.getTextOfLatestToast())

        assertTrue(activity.menuItem(R.id.menu_reward).isVisible)
        shadowOf(activity).clickMenuItem(R.id.menu_reward)
        idle()
        dialogSaying(watchText).click(WhichButton.POSITIVE)
        idle()
        assertEquals(activity.getString(R.string.msg_rewarded_video_thankyou), ShadowToast.getTextOfLatestToast())
        assertEquals(15, activity.sizes)
        assertTrue(AppLovinNetwork.isDisabled)
        assertFalse(activity.menuItem(R.id.menu_reward).isVisible)
        assertEquals(RewardStatus.REWARDED, AppLovinNetwork.checkVideoRewardedStatus(app))
        assertEquals(0, App.versionType)
    }

    /**
     * Expiry follows the stored start time: with a 3-day reward, a start 2 days ago is still
     * REWARDED and one 4 days ago is EXPIRED, and clearing gives NONE. Later parts check what a
     * fresh start does with an active reward and with an expired one.
     */
    @Test
    fun rewardLastsItsDaysThenExpiresIsClearedAndOffersRenewal() {
        val activity = start().get()
        // Opened with the app's store key; the test relies on this matching the key the reward
        // entries are stored under, since another key cannot read them (see the UpgradePrefs
        // test).
        val secure = UpgradePrefs(app, prefs, app.appInfo().storeKey)
        // Sets the start to now minus days × 86,400,000 ms; for 4 days that is 345,600,000 ms
        // back.
        fun startedDaysAgo(days: Int) =
            secure.edit().putLong("rewarded_Rewarded_start", System.currentTimeMillis() - days * day).commit()
        AppLovinNetwork.saveRewarded(activity, "Rewarded", 3, "")
        startedDaysAgo(2)
        assertEquals(RewardStatus.REWARDED, AppLovinNetwork.checkVideoRewardedStatus(app))
        startedDaysAgo(4)
        assertEquals(RewardStatus.EXPIRED, AppLovinNetwork.checkVideoRewardedStatus(app))
        AppLovinNetwork.clearRewardedInfo(app)
        assertEquals(RewardStatus.NONE, AppLovinNetwork.checkVideoRewardedStatus(app))

        // The test expects a reward saved with 0 as its length to count as active at the next
        // start: 15 lengths and ads off.
        AppLovinNetwork.saveRewarded(activity, "Rewarded", 0, "")
        TestSupport.resetAppState()
        val later = start().get()
        assertEquals(15, later.sizes)
        assertTrue(AppLovinNetwork.isDisabled)

        // After makeRewardedExpire, a fresh start is expected to fall back to 10 lengths with ads,
        // clear the reward to NONE and show the renewal dialog; dialogSaying fails if that dialog
        // is missing.
        AppLovinNetwork.makeRewardedExpire(app)
        TestSupport.resetAppState()
        val expired = start().get()
        assertEquals(10, expired.sizes)
        assertFalse(AppLovinNetwork.isDisabled)
        assertEquals(RewardStatus.NONE, AppLovinNetwork.checkVideoRewardedStatus(app))
        dialogSaying(expired.getString(R.string.msg_rewarded_video_renew))
    }

    /**
     * Position "2" must put the banner in the second slot only, visible and laid out. Pausing
     * hides the slot and resuming shows it again. Once a purchase is restored through the menu,
     * the next pause and resume leave it hidden.
     */
    @Test
    fun bannerGoesWhereRemoteConfigSaysFollowsTheActivityAndHidesWhenAdsStop() {
        System.setProperty("SX_AD_BANNER_POSITION", "2")
        val controller = start()
        val activity = controller.get()
        val layout = activity.findViewById<View>(R.id.adLayout2)
        assertEquals(listOf(R.id.adLayout2), activity.bannerLayouts())
        assertEquals(View.VISIBLE, layout.visibility)
        val banner = (layout as android.view.ViewGroup).getChildAt(0)
        // isShown together with a positive height shows the banner was laid out, not just
        // attached.
        assertTrue(banner.isShown && banner.height > 0)
        controller.pause()
        assertEquals(View.GONE, layout.visibility)
        controller.resume()
        assertEquals(View.VISIBLE, layout.visibility)

        buy()
        shadowOf(activity).clickMenuItem(R.id.menu_restore_pro)
        idle()
        assertEquals("Word Expert French Pro", activity.barTitle)
        controller.pause().resume()
        assertEquals(View.GONE, layout.visibility)
    }

    /**
     * Positions 1, 3 and 4 pick their own slot; the null key stands for an unset property, which
     * must fall back to the fourth slot.
     */
    @Test
    fun bannerPositionPicksOneOfFourLayoutsElseTheLast() {
        mapOf("1" to R.id.adLayout1, "3" to R.id.adLayout3, "4" to R.id.adLayout4, null to R.id.adLayout4)
            .forEach { (position, layout) ->
                TestSupport.resetAppState()
                if (position == null) System.clearProperty("SX_AD_BANNER_POSITION")
                else System.setProperty("SX_AD_BANNER_POSITION", position)
                assertEquals("position $position", listOf(layout), start().get().bannerLayouts())
            }
    }

    /**
     * An empty JSON object as ad config gives no ad units: ads must be disabled, no slot may hold
     * a banner, and a search must still finish with the free title.
     */
    @Test
    fun withoutAdUnitsAdsStayOffAndSearchStillWorks() {
        System.setProperty("ads_config", "{}")
        val activity = start().get()
        assertTrue(AppLovinNetwork.isDisabled)
        assertTrue(activity.bannerLayouts().isEmpty())
        activity.search("CHAT")
        assertEquals("Word Expert French", activity.barTitle)
    }

    /**
     * UpgradePrefs adds three entries to the plain preferences, and none of their keys or values
     * shows the key name or the values in readable form, yet the same key reads them back. Another
     * key reads null, and entries overwritten with plain text read back as the given defaults.
     */
    @Test
    fun upgradePrefsKeepValuesUnreadableAndGiveThemBack() {
        val before = prefs.all.keys
        val secure = UpgradePrefs(app, prefs, "secret")
        secure.edit().putString("purchaseToken", "tok-42").putInt("amount", 7).putLong("start", 1234567L).commit()
        // Only entries added by this edit, since keys present before are filtered out; a count of
        // 3 means one stored entry per written value.
        val stored = prefs.all.filterKeys { it !in before }
        assertEquals(3, stored.size)
        // Values are compared as text, so the long 1234567 must not appear as digits in any stored
        // value either.
        assertTrue(stored.none { (k, v) -> "purchaseToken" in k || "tok-42" in "$v" || "1234567" in "$v" })
        assertEquals("tok-42", secure.getString("purchaseToken", null))
        assertEquals(7, secure.getInt("amount", 0))
        assertEquals(1234567L, secure.getLong("start", 0L))

        assertNull(UpgradePrefs(app, prefs, "other").getString("purchaseToken", null))
        // Every stored entry is overwritten with plain text, which the reader must reject rather
        // than return.
        stored.keys.forEach { prefs.edit().putString(it, "tok-42").commit() }
        assertNull(secure.getString("purchaseToken", null))
        assertEquals(0, secure.getInt("amount", 0))
    }

    /**
     * A plain purchaseToken preference, a purchase of another SKU and a pending upgrade_pro all
     * leave version 0; a completed upgrade_pro gives 1. After the purchases are cleared,
     * recheckVersion(true) is still expected to report purchased and version 1, from what the
     * earlier check saved.
     */
    @Test
    fun onlyABoughtUpgradeOrItsSavedTokenGivesVersionOne() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val versions = mutableListOf<Int>()
        // Each call builds a new manager, clears the recorded versions, registers a listener and
        // starts a purchase, then idles so the listener has had its call before the asserts.
        fun check() = DefaultUpgradeManager(activity, 1).apply {
            versions.clear()
            setListener(object : UpgradeManager.VersionListener {
                override fun onVersionChecked(version: Int) { versions += version }
            })
            startPurchase()
            idle()
        }
        // Written straight to the plain preferences rather than through UpgradePrefs, and it must
        // not count as a purchase.
        prefs.edit().putString("purchaseToken", "plain").commit()
        BillingClient.standInPurchases += Purchase(listOf("other_sku"), "t1")
        BillingClient.standInPurchases += Purchase(listOf("upgrade_pro"), "t2", Purchase.PurchaseState.PENDING)
        assertFalse(check().isPurchased)
        // Pairs check both in one assert: the listener got exactly one call, with 0, and the
        // app-wide versionType is 0.
        assertEquals(listOf(0) to 0, versions to App.versionType)

        buy()
        check()
        assertEquals(listOf(1) to 1, versions to App.versionType)

        BillingClient.standInPurchases.clear()
        val manager = check()
        manager.recheckVersion(true)
        idle()
        assertTrue(manager.isPurchased)
        assertEquals(listOf(1) to 1, versions to App.versionType)
    }
}
