/*
 * Robolectric tests that drive MainActivity's menus, dialogs and lifecycle and read the outcome
 * from the screen and the stored preferences. Each test starts the screen through launch, which
 * fills in the word list and startup version only when they are missing. Results are read by
 * binding every adapter row by hand. Background searches are awaited by settle, which alternates
 * an empty task on BackgroundExecutor with advancing the main looper. The default word list is set
 * before each test, and the app-wide locale, night mode and app state are put back after it.
 */
package com.cydaren.scrabbleexpert

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.store.BackgroundExecutor
import app.ui.SearchActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.getRecyclerView
import com.cydaren.anagram.AnagramEngine
import com.cydaren.anagram.SearchType
import com.cydaren.anagram.WordListManager
import com.cydaren.scrabbleexpert.free.MainActivity
import com.cydaren.scrabbleexpert.french.R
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
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Settings, display options, word lists, about, startup, recreation and exit (issue #6). */
@RunWith(RobolectricTestRunner::class)
class MenuJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Fetched again through AnagramEngine.invoke on every use rather than held in a field.
     */
    private val engine get() = AnagramEngine.invoke(app)

    @Before
    fun useDefaultList() {
        // Some tests switch the engine to another list, so each test starts from the engine's
        // default list.
        engine.wordList = engine.getDefaultWordList()
    }

    @After
    fun resetAppWideState() {
        // Locales and night mode are set app-wide through AppCompatDelegate, so they are put back
        // here: no locales, and night mode off.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        TestSupport.resetAppState()
    }

    /** Starts the main screen; the word list and startup version are stored unless given ("" removes). */
    private fun launch(vararg values: Pair<String, String>): ActivityController<MainActivity> {
        // Defaults are used only for keys not already stored, so a value kept from an earlier
        // launch in the same test stays; the given values come after them in the map sum, so they
        // win for the same key. Example: "Dictionary" to "" removes the list, and the word list
        // chooser opens.
        val edit = prefs.edit()
        (mapOf("Dictionary" to "French", "StartupDialogVersion" to "1.0").filterKeys { it !in prefs } + values)
            .forEach { (key, value) -> if (value.isEmpty()) edit.remove(key) else edit.putString(key, value) }
        edit.commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { TestSupport.idle() }
    }

    private fun search(activity: Activity, letters: String) {
        activity.findViewById<EditText>(R.id.edSearch).setText(letters)
        activity.findViewById<Button>(R.id.btnSearch).performClick()
        settle()
    }

    /** Lets the background tasks and what they post to the main thread run. */
    private fun settle() = repeat(3) {
        // get() blocks until the empty task has run, then 50 ms of main-looper time let posted
        // callbacks run; three rounds give chains of background and main-thread steps room to
        // finish.
        BackgroundExecutor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun select(activity: Activity, spinner: Int, position: Int) {
        activity.findViewById<Spinner>(spinner).setSelection(position)
        settle()
    }

    private fun shown(activity: Activity, view: Int) = activity.findViewById<TextView>(view).text.toString()

    private fun chosen(activity: Activity, spinner: Int) = activity.findViewById<Spinner>(spinner).selectedItem

    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.recyclerView)

    /** The rows of the result list as they are drawn (headers and words). */
    private fun rows(activity: Activity, textSize: Float? = null): List<String> {
        // Every row is created and bound through the adapter directly, so all rows are read and
        // not only those a layout would place on screen; each row view must be a TextView or the
        // cast fails.
        @Suppress("UNCHECKED_CAST")
        val adapter = list(activity).adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map {
            val row = adapter.createViewHolder(list(activity), adapter.getItemViewType(it))
            adapter.bindViewHolder(row, it)
            val text = row.itemView as TextView
            // When a size is given it is compared with TextView.textSize, which is in pixels.
            if (textSize != null) assertEquals(textSize, text.textSize)
            text.text.toString().trim()
        }
    }

    /**
     * Latest shown MaterialDialog with a visible text containing text, or null, so tests can also
     * assert that a dialog is absent.
     */
    private fun dialogWith(text: String): MaterialDialog? =
        TestSupport.shownDialogs().filterIsInstance<MaterialDialog>()
        .lastOrNull { dialog -> TestSupport.visibleTexts(dialog.window!!.decorView).any { text in it } }

    /** The rows of a list dialog, laid out so that they can be clicked. */
    private fun choices(dialog: MaterialDialog): List<ViewGroup> {
        val list = dialog.getRecyclerView()
        // The dialog's list has no size until it is laid out, so it is measured and laid out at
        // 800 × 800 px; findViewHolderForAdapterPosition then finds a holder per row, and a row
        // outside that area would give null and fail on !!.
        val size = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY)
        list.measure(size, size)
        list.layout(0, 0, 800, 800)
        return (0 until list.adapter!!.itemCount)
            .map { list.findViewHolderForAdapterPosition(it)!!.itemView as ViewGroup }
    }

    /**
     * Child 1 of a list-dialog row is its label; child 0 is its check control, read in the word
     * list test.
     */
    private fun choiceText(row: ViewGroup) = (row.getChildAt(1) as TextView).text.toString()

    private fun openSettings(main: MainActivity): Intent {
        shadowOf(main).clickMenuItem(R.id.menu_settings)
        // Robolectric records the started intent instead of starting the activity, so the intent
        // is taken from the shadow and the test builds the screen itself.
        return shadowOf(main).nextStartedActivity
    }

    /** Opens the settings from the menu and chooses [values] there; returns the screen and its start. */
    private fun chooseSettings(main: MainActivity, vararg values: Pair<String, String>):
        Pair<SettingsActivity, Intent> {
        val intent = openSettings(main)
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        val screen = fragment.preferenceScreen
        // Also fixes the set and order of the settings: language, theme, default search mode and
        // score type.
        assertEquals(listOf("Language", "Theme", "DefaultSearchMode", "ScoreType"),
            (0 until screen.preferenceCount).map { screen.getPreference(it).key })
        // Each value is set directly on its ListPreference; an unknown key fails on !!.
        values.forEach { (key, value) -> screen.findPreference<ListPreference>(key)!!.value = value }
        return settings to intent
    }

    /**
     * ScoreType 2 changes the expected scores from VU 5 and VUE 6 to VU 6 and VUE 7, with EU
     * staying 2, and DefaultSearchMode 0 makes a new launch start in Anagram mode. Language and
     * theme take effect without any result being delivered.
     */
    @Test
    fun settingsChangesReachTheMainScreen() {
        val main = launch().get()
        search(main, "VUE")
        // Rows group words by length, shortest group first; each header carries its word count and
        // each word its score in brackets.
        assertEquals(listOf("2-Letters (2)", "EU[2]", "VU[5]", "3-Letters (1)", "VUE[6]"), rows(main))

        val (settings, intent) = chooseSettings(main, "ScoreType" to "2", "DefaultSearchMode" to "0")
        settings.finish()
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        // The finished settings screen's result is delivered to the main screen by hand, since
        // Robolectric does not route it.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null)
        settle()
        assertEquals(listOf("2-Letters (2)", "EU[2]", "VU[6]", "3-Letters (1)", "VUE[7]"), rows(main))
        assertEquals("Anagram", chosen(launch().get(), R.id.spnSearchType))

        // Language and theme apply app-wide as soon as they are chosen.
        chooseSettings(main, "Language" to "fr", "Theme" to "dark")
        assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Checked again after the main looper has run, so nothing posted in response to the change
        // may reset the theme.
        settle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // A new process starts with no night mode: the main screen applies the stored theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
        launch()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    /**
     * The fr qualifier runs with French resources: the button, the selected search type, a size
     * label and the first three menu titles must be in French.
     */
    @Test
    @Config(qualifiers = "fr")
    fun theFrenchLocaleShowsTheMainScreenInFrench() {
        val main = launch().get()
        assertEquals("Rechercher", shown(main, R.id.btnSearch))
        assertEquals("Former des mots", chosen(main, R.id.spnSearchType))
        // Index 3 is the 4-letter entry: index 0 is Any length and index i ≥ 1 is i + 1 letters.
        assertEquals("4 lettres", main.findViewById<Spinner>(R.id.spnSearchSize).adapter.getItem(3))
        val menu = shadowOf(main).optionsMenu
        assertEquals(listOf("Options d'affichage", "Listes de mots", "Paramètres"),
            (0 until 3).map { menu.getItem(it).title.toString() })
    }

    /**
     * Score-descending sort with longest group first puts the 3-letter group first, then VU[5]
     * before EU[2], and seek bar progress 20 gives 20 px text in every row. A second launch and
     * search must show the same order and size, so the options are stored.
     */
    @Test
    fun displayOptionsResortTheListAndAreKeptForTheNextStart() {
        val main = launch().get()
        search(main, "VUE")
        shadowOf(main).clickMenuItem(R.id.menu_sort)
        val options = dialogWith("Display options")!!
        val view = options.getCustomView()
        view.findViewById<RadioButton>(R.id.rb_sort_score_desc).isChecked = true
        view.findViewById<RadioButton>(R.id.rb_length_long_first).isChecked = true
        view.findViewById<SeekBar>(R.id.font_seekbar).progress = 20
        options.getActionButton(WhichButton.POSITIVE).performClick()
        TestSupport.idle()

        assertFalse(options.isShowing)
        assertEquals(listOf("3-Letters (1)", "VUE[6]", "2-Letters (2)", "VU[5]", "EU[2]"), rows(main, textSize = 20f))

        val next = launch().get()
        search(next, "VUE")
        assertEquals(listOf("3-Letters (1)", "VUE[6]", "2-Letters (2)", "VU[5]", "EU[2]"), rows(next, textSize = 20f))
    }

    /**
     * Removing the stored list opens the chooser with two lists; picking the second stores
     * English, shows it as the subtitle and searches it. Opened from the menu, the chooser is
     * cancelable and marks English; switching back to French turns the ACTOR search into OCRAT.
     */
    @Test
    fun theChosenWordListIsKeptShownAndSearched() {
        val main = launch("Dictionary" to "", "DefaultSearchMode" to "0").get()
        val chooser = dialogWith("Select word list")!!
        val rows = choices(chooser)
        assertEquals(listOf("French\nDebian wfrench list", "English\nDebian wamerican-small list"),
            rows.map(::choiceText))
        rows[1].performClick()
        TestSupport.idle()

        assertFalse(chooser.isShowing)
        assertEquals("English", prefs.getString("Dictionary", ""))
        assertEquals("English", main.supportActionBar!!.subtitle)
        search(main, "ACTOR")
        assertEquals(listOf("ACTOR[7]"), rows(main))

        shadowOf(main).clickMenuItem(R.id.menu_dictionary)
        val again = dialogWith("Select word list")!!
        assertTrue(shadowOf(again).isCancelable)
        // Child 0 of each row is its check control, read to confirm that the current list is
        // marked.
        val checked = choices(again).map { (it.getChildAt(0) as CompoundButton).isChecked }
        assertEquals(listOf(false, true), checked)
        choices(again)[0].performClick()
        TestSupport.idle()
        search(main, "ACTOR")
        assertEquals(listOf("OCRAT[7]"), rows(main))
        assertEquals("French", main.supportActionBar!!.subtitle)
    }

    /**
     * The about dialog must show the app name with version 1.0; its negative button opens a
     * chooser that wraps a send intent with exactly one feedback recipient.
     */
    @Test
    fun aboutShowsNameAndVersionAndSendsFeedback() {
        val main = launch().get()
        shadowOf(main).clickMenuItem(R.id.menu_about)
        val about = dialogWith("About")!!
        val texts = TestSupport.visibleTexts(about.window!!.decorView)
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.app_name) + "\nVersion 1.0"))

        about.getActionButton(WhichButton.NEGATIVE).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra(String) is deprecated on newer API levels, and the suppression keeps
        // the old call.
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(listOf("feedback@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }

    /**
     * With no stored startup version, What's new appears and that launch is not counted
     * (LaunchCount absent); the next launch counts 1. With 9 stored, the next launch makes 10, the
     * rating dialog appears, and its positive button opens the app's own store page.
     */
    @Test
    fun startupDialogShowsOncePerVersionThenEveryTenthLaunchOffersRating() {
        launch("StartupDialogVersion" to "")
        dialogWith("What's new")!!.dismiss()
        assertFalse("LaunchCount" in prefs)

        launch()
        assertNull(dialogWith("What's new"))
        assertEquals(1, prefs.getInt("LaunchCount", 0))

        prefs.edit().putInt("LaunchCount", 9).commit()
        val main = launch().get()
        dialogWith("rate it")!!.getActionButton(WhichButton.POSITIVE).performClick()
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${app.packageName}", store.dataString)
    }

    /**
     * After recreation the search type, letters, status and results must come back. ACTOR's single
     * result is expected from the cache. A Containing search for E limited to 9 letters gives over
     * 5000 rows, which are not cached, so the same count must come back by searching again.
     */
    @Test
    fun recreationKeepsTheSearchAndItsResults() {
        val controller = launch("DefaultSearchMode" to "0")
        search(controller.get(), "ACTOR")
        val status = shown(controller.get(), R.id.statusText)
        controller.recreate()
        settle()
        var main = controller.get()
        assertEquals("Anagram", chosen(main, R.id.spnSearchType))
        assertEquals("ACTOR", shown(main, R.id.edSearch))
        assertEquals(status, shown(main, R.id.statusText))
        assertEquals(listOf("OCRAT[7]"), rows(main))

        // Over 5000 words are not cached, so the search runs again.
        select(main, R.id.spnSearchType, 4)
        // Search type index 4 is Containing, and size index 8 is 9 letters (index 0 is Any length,
        // index i is i + 1 letters).
        select(main, R.id.spnSearchSize, 8)
        search(main, "E")
        val count = list(main).adapter!!.itemCount
        assertTrue(count > 5000)
        controller.recreate()
        settle()
        main = controller.get()
        assertEquals("Containing", chosen(main, R.id.spnSearchType))
        assertEquals("9 letters", chosen(main, R.id.spnSearchSize))
        assertEquals("E", shown(main, R.id.edSearch))
        assertEquals(count, list(main).adapter!!.itemCount)
    }

    /**
     * One back press shows the confirm toast without finishing. lastBackPressTime is then set 6000
     * ms back, past the 5-second window, so the next press only warns again, and a third press
     * within the window finishes. The exit menu item finishes at once.
     */
    @Test
    fun backTwiceWithinFiveSecondsOrTheExitEntryFinishes() {
        val main = launch().get()
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(main.getString(R.string.msg_confirm_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        // The private field is declared on SearchActivity, so it is looked up there and set on
        // main, which is a SearchActivity.
        SearchActivity::class.java.getDeclaredField("lastBackPressTime").apply { isAccessible = true }
            .setLong(main, System.currentTimeMillis() - 6000)
        main.onBackPressedDispatcher.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)

        val other = launch().get()
        shadowOf(other).clickMenuItem(R.id.menu_exit)
        assertTrue(other.isFinishing)
    }

    /**
     * Refreshes are counted through onChanged. OK with only language and search mode changed gives
     * none, and CANCELED with a new font size gives none. A later OK gives one refresh at 20 px.
     * Bad ScoreType and FontSize values fall back to the default scores and 16 px text.
     */
    @Test
    fun settingsResultRefreshesOnlyOnOkWithADisplayChangeAndSurvivesBadValues() {
        val main = launch().get()
        search(main, "VUE")
        var refreshes = 0
        list(main).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { refreshes++ }
        })
        fun returnFromSettings(result: Int, vararg values: Pair<String, Any>) {
            // Writes the values into preferences directly, then delivers a result for the intent
            // the settings menu item fires.
            val edit = prefs.edit()
            values.forEach { (key, value) ->
                if (value is Int) edit.putInt(key, value) else edit.putString(key, value as String)
            }
            edit.commit()
            shadowOf(main).receiveResult(openSettings(main), result, null)
            TestSupport.idle()
        }

        returnFromSettings(Activity.RESULT_OK, "Language" to "fr", "DefaultSearchMode" to "0")
        assertEquals(0, refreshes)
        returnFromSettings(Activity.RESULT_CANCELED, "FontSize" to "20")
        assertEquals(0, refreshes)
        // The font size written before the cancelled return is still stored, so this OK picks it
        // up and refreshes at 20 px.
        returnFromSettings(Activity.RESULT_OK)
        assertEquals(1, refreshes)
        rows(main, textSize = 20f)

        // A value that is no number, or stored with another type, falls back to the default.
        returnFromSettings(Activity.RESULT_OK, "ScoreType" to "five", "FontSize" to 30)
        assertEquals(2, refreshes)
        assertEquals(listOf("2-Letters (2)", "EU[2]", "VU[5]", "3-Letters (1)", "VUE[6]"), rows(main, textSize = 16f))
    }

    /**
     * The word list XML gives version 1 and default French, and for each list its name, language
     * and mask: French fr 1, English en 2. An empty name finds nothing, and an unknown list name
     * leaves the engine on French.
     */
    @Test
    fun wordListXmlGivesTheListsTheirMasksLanguagesAndDefault() {
        val lists = WordListManager(app)
        assertEquals(1, lists.version)
        assertEquals("French", lists.default.name)
        assertEquals(listOf("French fr 1", "English en 2"),
            (0 until lists.count()).map { with(lists[it]) { "$name $language $mask" } })
        assertNull(lists.find(""))
        engine.setWordList("German")
        assertEquals("French", engine.wordList.name)
    }

    /**
     * The EGILN anagrams are saved, then another search replaces the in-memory result, and loading
     * must bring back LIGNE, LINGE and the input letters. A cache file that cannot be parsed makes
     * loading report false and leaves zero words; with no file, loading also reports false.
     */
    @Test
    fun resultCacheRoundTripAndMisses() {
        val result = engine.searchResult
        fun load(): Boolean {
            var loaded: Boolean? = null
            // The callback may come later, so settle runs before reading; loaded!! fails the test
            // if it never came.
            result.loadResultCache(app) { loaded = it }
            settle()
            return loaded!!
        }
        engine.search(app, SearchType.ANAGRAM, "EGILN", 0)
        result.saveResultCache(app)
        // An empty task is awaited so that background work queued by the save can finish before
        // the next search changes the result.
        BackgroundExecutor.submit {}.get()
        engine.search(app, SearchType.ANAGRAM, "ACORT", 0)

        assertTrue(load())
        assertEquals(listOf("LIGNE", "LINGE"), result.words.map(::String))
        assertEquals("EGILN", result.inputLetter)

        // The cache is the file result under cacheDir; overwriting it with text that cannot be
        // parsed must make loading fail.
        val cache = File(app.cacheDir, "result")
        cache.writeText("{broken")
        assertFalse(load())
        assertEquals(0, result.wordCount())
        cache.delete()
        assertFalse(load())
    }
}
