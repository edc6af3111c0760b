package com.cydaren.scrabbleexpert

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.applovin.mediation.ads.MaxRewardedAd
import com.cydaren.ads.AdNetwork
import com.cydaren.ads.AppLovinNetwork
import com.cydaren.scrabbleexpert.free.MainActivity
import common.App
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import wordapi.WordApiServer

/**
 * Shared test helpers: the word API stand-in, main-looper waits and the texts a screen shows.
 */
object TestSupport {
    /** Port of the word API stand-in, started once for all tests. */
    val wordApiPort: Int by lazy { WordApiServer().start() }

    /** Points the Remote Config stand-in's word API settings at the local server. */
    fun useWordApi(supabase: Boolean = false) {
        val base = "http://localhost:$wordApiPort"
        System.setProperty(
            "word_api_url",
            if (supabase) "$base/supabase/rest/v1/rpc/definitions" else "$base/v4/word.json/{word}/definitions"
        )
        System.setProperty("word_api_key", "test-key")
    }

    /** Puts back the state that outlives a test: the stand-ins' purchases and ads, the edition. */
    fun resetAppState() {
        BillingClient.standInPurchases.clear()
        MaxRewardedAd.clearInstances()
        App.versionType = 0
        AppLovinNetwork.adUnits.clear()
        AppLovinNetwork.isDisabled = false
        AppLovinNetwork.isRewarded = false
        AdNetwork::class.java.getDeclaredField("initialized").apply { isAccessible = true }
            .setBoolean(AppLovinNetwork, false)
    }

    /** Launches the main screen on the French list, past the first-start dialogs. */
    fun startMain(): ActivityController<MainActivity> {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("Dictionary", "French").putString("StartupDialogVersion", "1.0").commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, for at most ten seconds. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    /** The texts of the shown text views and spinners under [view], in layout order. */
    fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is Spinner -> listOf(view.selectedItem?.toString() ?: "")
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun visibleTexts(activity: Activity): List<String> = visibleTexts(activity.window.decorView)

    fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }
}
