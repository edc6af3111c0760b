/*
 * Drives a word-search screen: it checks the letters and options typed into a header form, runs
 * the search engine on a background thread, and shows the found words in a wrapping result list.
 * Input flows from the type and length spinners and the text box through buildSearchQuery into
 * runSearch, whose result comes back to the UI only while the activity is still alive. Display
 * options (sorting, font size, score type, highlight colour) are held both in fields and in
 * default shared preferences, and readPreferences copies them into the engine's result. onCreate
 * must run setupViews before readPreferences, because setupViews creates the engine that
 * readPreferences writes to. Instance state keeps spinner rows and options, and restores results
 * from a cache or by searching again.
 */
package app.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.os.LocaleListCompat
import androidx.preference.PreferenceManager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.afollestad.materialdialogs.utils.MDUtil
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import com.cydaren.anagram.AnagramEngine
import com.cydaren.anagram.DefinitionActivity
import com.cydaren.anagram.GroupSorting
import com.cydaren.anagram.SearchType
import com.cydaren.anagram.WordGames
import com.cydaren.anagram.WordList
import com.cydaren.anagram.WordSorting
import com.cydaren.anagram.WordUtil
import com.cydaren.scrabbleexpert.SettingsActivity
import com.cydaren.scrabbleexpert.french.R
import com.warkiz.widget.IndicatorSeekBar

import app.store.AppInfo
import app.store.logEventWithBundle
import app.store.runIfAlive
import app.store.runInBackground
import app.store.showToast
import common.DialogManager
import common.StartupManager
import common.app

import databinding.SearchBinding

import java.util.Locale

/**
 * Subclasses can change maxWordSize, maxWildcards and onSearchDone, override showAlert, and
 * replace the length list through setAvailableWordSizes.
 */
@SuppressLint("NotifyDataSetChanged")
@Suppress("MemberVisibilityCanBePrivate")
abstract class SearchActivity : AppCompatActivity() {
  /**
   * Bundle keys used only by onSaveInstanceState and onRestoreInstanceState. Some share their text
   * with the literal preference keys below, but they are stored separately.
   */
  companion object {
    private const val KEY_DICTIONARY_NAME = "Dictionary"
    private const val KEY_SEARCH_TYPE = "SearchType"
    private const val KEY_WORD_SIZE = "WordSize"
    private const val KEY_WILDCARD_COUNT = "WildcardCount"
    private const val KEY_SEARCH_TEXT = "SearchText"
    private const val KEY_STATUS = "Status"
    private const val KEY_REMEMBER_ZOOM = "RememberZoom"
    private const val KEY_LAST_ZOOM = "LastZoom"
    private const val KEY_SCORE_TYPE = "ScoreType"
    private const val KEY_WORD_SORTING = "WordSorting"
    private const val KEY_LENGTH_SORTING = "LengthSorting"
    private const val KEY_FONT_SIZE = "FontSize"
    private const val KEY_HIGHLIGHT_COLOR = "HighlightColor"
    private const val TAG = "Anagram"
  }

  /**
   * Hook that runs on the UI thread after every search that reaches a live activity, whether the
   * search succeeded or failed.
   */
  protected var onSearchDone: () -> Unit = {}

  /**
   * Assigned in setupViews. Reading it before onCreate reaches setupViews throws.
   */
  protected lateinit var engine: AnagramEngine
  private lateinit var adapter: WordListAdapter

  // UI variables
  protected var wordSize = 0
  /**
   * Counted by buildSearchQuery and otherwise only saved and restored with instance state.
   */
  private var wildcardCount = 0
  /**
   * Loaded from a resource in setupViews and used as the fallback for the FontSize preference.
   */
  private var defaultFontSize = 0
  private var rememberZoom = false
  private var wordSorting = 0
  private var lengthSorting = 0
  private var showShopScrabble = false
  /**
   * Time in ms of the last back press that showed the exit toast; see backPressCallback.
   */
  protected var lastBackPressTime: Long = 0
  protected var exiting = false

  // These values can be changed from child class
  protected var maxWordSize = AnagramEngine.MAX_WORD_SIZE
  /**
   * An input with more ? wildcards than this is rejected with showAlert.
   */
  protected var maxWildcards = 99

  // The actual parameters from UI
  protected var searchType = SearchType.BUILD
    private set
  /**
   * Normalised query from buildSearchQuery; a single space for types that need no letters.
   */
  private var searchInput = ""
  /**
   * Compared in readPreferences so the analytics language property is only sent when it changes.
   */
  private var language = ""
  /**
   * Replaced in setupViews by the default_scoring resource, and used as the fallback for the
   * ScoreType preference.
   */
  private var scoringType = 1
  private var fontSize = 14
  /**
   * Only saved and restored with instance state.
   */
  private var lastZoom = 200

  /**
   * Inflated on first access, which happens in onCreate through setContentView.
   */
  protected val binding by lazy { SearchBinding.inflate(layoutInflater) }

  private val searchTypeListener =
      object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
          onSearchTypeSelected(position)
        }

        override fun onNothingSelected(arg0: AdapterView<*>) {
          // Do nothing
        }
      }

  private val wordSizeListener =
      object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
          // ArrayAdapter item ids equal row positions. Row 0 gives 0 (no length), and row n gives
          // n + 1: for example, row 3 gives length 4. Row 1 is therefore length 2, and no row
          // gives length 1.
          wordSize = id.toInt()
          if (wordSize > 0) {
            wordSize += 1
          }
          // For types that need only a length, picking a length starts the search at once, through
          // the same click path as the button.
          if (searchType.isOnlySizeRequire()) {
            Log.d(TAG, "onSizeSelected")
            binding.searchHeader.btnSearch.performClick()
          }
        }

        override fun onNothingSelected(arg0: AdapterView<*>) {
          // Do nothing
        }
      }

  /**
   * An empty result means buildSearchQuery rejected the input and already showed a message, so
   * nothing runs.
   */
  private val searchClickListener = View.OnClickListener {
    searchInput = buildSearchQuery()
    if (searchInput.isNotEmpty()) {
      hideKeyboard()
      search()
    }
  }

  private val wildcardClickListener = View.OnClickListener {
    // The wildcard goes in at the cursor, not at the end of the text.
    val cursorPosition: Int = binding.searchHeader.edSearch.selectionStart
    binding.searchHeader.edSearch.text.insert(cursorPosition, "?")
  }

  private val clearClickListener = View.OnClickListener { binding.searchHeader.edSearch.text.clear() }

  /**
   * Checks the form for the current search type and returns the query to search with. An empty
   * string means rejected, after a status message or alert has been shown. A single space means
   * the type needs no letters; it is non-empty, so the click handler still searches. Checks run in
   * order, and the first one that fails decides the message.
   */
  private fun buildSearchQuery(): String {
    if (searchType == SearchType.UNKNOWN) {
      // UNKNOWN skips every check.
      return " "
    }

    // A search by length needs a length even though it needs no letters, so this check comes
    // before the no-letters shortcut.
    if (searchType == SearchType.BY_LENGTH && wordSize == 0) {
      val message = getString(R.string.msg_missing_word_length)
      showStatusMessage(message)
      return ""
    }

    if (searchType.isNoLettersRequire()) {
      // Search parameter is not required for these options
      return " "
    }

    // Upper-cases the text, then has the word list parse the letters and fold double-letter forms
    // into single ones, so the length checks below count parsed letters.
    var inputFixed = binding.searchHeader.edSearch.text.toString().uppercase()
    inputFixed = engine.wordList.parseInputLetters(inputFixed)
    inputFixed = engine.wordList.doubleToSingleLetters(inputFixed)

    if (searchType.isOneLetterAllow() && inputFixed.isEmpty()) {
      val message = getString(R.string.msg_require_one_letter)
      showStatusMessage(message)
      return ""
    }

    // Every other type needs at least two letters: "A" fails here and "AB" passes.
    if (!searchType.isNoLettersRequire() &&
        !searchType.isOneLetterAllow() &&
        inputFixed.length < 2) {
      val message = getString(R.string.msg_require_two_letters)
      showStatusMessage(message)
      return ""
    }

    // Compares the raw text length, before parsing, with maxWordSize, and reports through
    // showAlert, which in the free version offers an upgrade.
    if (binding.searchHeader.edSearch.length() > maxWordSize) {
      val message = getString(R.string.msg_word_length_limited, maxWordSize)
      showAlert(message)
      return ""
    }

    // Second cap, this time on the parsed length against the engine's fixed maximum.
    if (inputFixed.length > AnagramEngine.MAX_WORD_SIZE) {
      val message = getString(R.string.msg_max_word_length, AnagramEngine.MAX_WORD_SIZE)
      showStatusMessage(message)
      return ""
    }

    // FORMULA8 is refused when maxWordSize is below 8.
    if (maxWordSize < 8 && searchType === SearchType.FORMULA8) {
      val message = getString(R.string.msg_word_length_limited, maxWordSize)
      showAlert(message)
      return ""
    }

    // Formula types take exactly six parsed letters.
    if (searchType.isFormula() && inputFixed.length != 6) {
      val message = getString(R.string.msg_require_six_letters)
      showStatusMessage(message)
      return ""
    }

    // Count the wildcards in the input
    wildcardCount = inputFixed.split("\\?".toRegex()).toTypedArray().size - 1
    if (wildcardCount > maxWildcards) {
      val message = getString(R.string.msg_wildcard_limited, maxWildcards)
      showAlert(message)
      return ""
    }
    // Types that allow it get their letters sorted, so the same letters typed in any order give
    // the same query.
    return if (searchType.isInputSortAllow()) {
      WordUtil.sortLetters(inputFixed)
    } else {
      inputFixed
    }
  }

  /**
   * Holds the controls of the result-options dialog so showSortOptions can read the choices back
   * when OK is pressed.
   */
  data class DisplayOptions(
      val contentView: View,
      val radioWordSort: RadioGroup,
      val radioLengthSort: RadioGroup,
      val fontSeekBar: IndicatorSeekBar,
      val fontSizeMin: Int,
  )

  /**
   * Re-reads display and search preferences into fields and the engine. Returns true when font
   * size, either sorting, score type or highlight colour changed, which tells the caller to
   * refresh the adapter. It also reapplies the saved dictionary on every call.
   */
  private fun readPreferences(): Boolean {
    val prefs = PreferenceManager.getDefaultSharedPreferences(this)

    /**
     * Here the language only updates the analytics property; the locale is applied in
     * initLanguage.
     */
    val lang = prefs.getString("Language", "en") ?: "en"
    if (language != lang) {
      language = lang
      Firebase.analytics.setUserProperty("display_language", language)
    }

    val mru = prefs.getString("Dictionary", "")!!
    applyDictionary(mru)

    rememberZoom = prefs.getBoolean("RememberZoom", false)
    /**
     * These integers are stored as strings, so readIntPref parses them and falls back to the
     * current field values.
     */
    val fs = readIntPref("FontSize", defaultFontSize)
    val sct = readIntPref("ScoreType", scoringType)
    val ws = readIntPref("WordSorting", wordSorting)
    val lns = readIntPref("LengthSorting", lengthSorting)
    val hlc = prefs.getInt("HighlightColor", ContextCompat.getColor(this, R.color.default_highlight_color))
    Firebase.analytics.setUserProperty("highlight_color", "#" + Integer.toHexString(hlc))

    Firebase.analytics.setUserProperty("game_type", WordGames.getName(sct))
    /**
     * ws and lns index straight into the enum values and must be valid ordinals. An
     * out-of-range value throws here.
     */
    engine.searchResult.wordSorting = WordSorting.values()[ws]
    engine.searchResult.groupSorting = GroupSorting.values()[lns]

    /**
     * The comparison uses the old field values, so the fields must not be assigned before it. They
     * are overwritten only when something differs.
     */
    var contentChanged = false
    if (fs != fontSize ||
        ws != wordSorting ||
        lns != lengthSorting ||
        sct != engine.wordGames.gamesType ||
        hlc != engine.searchResult.highlightColor) {
      contentChanged = true
      fontSize = fs
      wordSorting = ws
      lengthSorting = lns

      // The score type is given to both the game rules and the result, so scoring and display
      // agree.
      engine.wordGames.gamesType = sct
      engine.searchResult.gameType = sct
      engine.searchResult.highlightColor = hlc
    }
    return contentChanged
  }

  /**
   * Builds the engine, result list, header listeners and spinners, then makes sure a dictionary is
   * chosen.
   */
  private fun setupViews() {
    setSupportActionBar(binding.appBar.toolbar)
    supportActionBar?.let {
      it.setTitle(com.cydaren.ads.R.string.app_name)
      it.setIcon(R.mipmap.ic_launcher)
    }

    engine = AnagramEngine(this)
    if (maxWordSize > AnagramEngine.MAX_WORD_SIZE) {
      engine.maxWordSize = AnagramEngine.MAX_WORD_SIZE
    } else {
      engine.maxWordSize = maxWordSize
    }

    setupResultList()

    val statusText = binding.statusText
    val searchHeader = binding.searchHeader

    // Register input listeners
    searchHeader.btnSearch.setOnClickListener(searchClickListener)
    searchHeader.btnWildcard.setOnClickListener(wildcardClickListener)
    searchHeader.btnClear.setOnClickListener(clearClickListener)

    // Becomes the fallback score type used by readPreferences.
    scoringType = getString(R.string.default_scoring).toInt()
    defaultFontSize = resources.getInteger(R.integer.default_font_size)

    // Appends AllCaps to the existing filters, so typed letters show in upper case and earlier
    // filters are kept.
    searchHeader.edSearch.filters = searchHeader.edSearch.filters + InputFilter.AllCaps()
    // The keyboard's search action does the same as the button; other actions are not consumed.
    searchHeader.edSearch.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
      when (actionId) {
        EditorInfo.IME_ACTION_SEARCH -> {
          searchHeader.btnSearch.performClick()
          return@setOnEditorActionListener true
        }
        else -> return@setOnEditorActionListener false
      }
    }

    // Setup search properties
    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
    searchType = SearchType.fromId(prefs.getString("DefaultSearchMode", ""))

    // Setup search type
    val typeEntries: Array<String> = resources.getStringArray(R.array.search_type)
    val typeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, typeEntries)
    typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    searchHeader.spnSearchType.adapter = typeAdapter
    // The listener is detached while the saved row is set. If a selection callback still arrives,
    // it carries the same row, and onSearchTypeSelected ignores the row of the current type.
    searchHeader.spnSearchType.onItemSelectedListener = null
    searchHeader.spnSearchType.setSelection(searchType.getResourcePosition())
    searchHeader.spnSearchType.onItemSelectedListener = searchTypeListener

    // Setup word length
    val szEntries: Array<String> =
        if (app.versionType == 1) {
          resources.getStringArray(R.array.search_length_pro)
        } else {
          resources.getStringArray(R.array.search_length_free)
        }

    val sizeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, szEntries)
    sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    searchHeader.spnSearchSize.adapter = sizeAdapter
    searchHeader.spnSearchSize.onItemSelectedListener = wordSizeListener

    statusText.text = ""

    // When a dictionary name is saved, setup ends here, and readPreferences in onCreate applies
    // that dictionary.
    prefs.getString("Dictionary", "")?.let {
      if (it.isNullOrBlank().not()) {
        return
      }
    }

    // With no saved dictionary, a single word list is used directly. With several, the user must
    // pick one from a dialog that cannot be cancelled.
    if (engine.getWordListCount() == 1) {
      engine.wordList = engine.getDefaultWordList()
    } else {
      showDictionaryDialog(false)
    }
  }

  // UI Event handlers
  private val backPressCallback =
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
          // Two presses within 5000 ms exit. A press at 0 shows the toast, and a press at 3000
          // finishes. A press at 6000 would show the toast again and restart the window.
          if (System.currentTimeMillis() - lastBackPressTime > 5000) {
            showToast(getString(R.string.msg_confirm_exit))
            lastBackPressTime = System.currentTimeMillis()
          } else {
            finish()
            exiting = true
          }
        }
      }

  /**
   * Called before super.onCreate. On a first run with no saved language, it takes the system's
   * two-letter code if language_codes lists it, otherwise "en", and stores the choice.
   */
  private fun initLanguage() {
    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
    language = prefs.getString("Language", "")!!
    val mainLang: String = Locale.getDefault().language.substring(0, 2)
    if (language.isBlank()) {
      val values: Array<String> = resources.getStringArray(R.array.language_codes)
      language = if (mainLang in values) mainLang else "en"
      prefs.edit { putString("Language", language) }
    }
    applyLocale(language)
    Firebase.analytics.setUserProperty("display_language", language)
    Firebase.analytics.setUserProperty("disp_sys_language", "$language/$mainLang")
  }

  /**
   * Fetches at most once per 3600 s. fetchAndActivate runs asynchronously and is not awaited.
   * openDefinitionActivity reads the activated values later.
   */
  private fun initRemoteConfig() {
    try {
      val remoteConfig = Firebase.remoteConfig
      remoteConfig.setConfigSettingsAsync(
          remoteConfigSettings {
            minimumFetchIntervalInSeconds = 3600L
            Log.d(TAG, "Min fetch interval: $minimumFetchIntervalInSeconds")
          })
      remoteConfig.fetchAndActivate()
    } catch (ex: Exception) {
      Log.w(TAG, "Initialize Firebase Remote Config failed.")
      ex.printStackTrace()
    }
  }

  /**
   * Shows the startup dialog when there is one; otherwise it hands over to StartupManager, so only
   * one of the two runs.
   */
  private fun initAds() {
    val dialogManager = DialogManager.getInstance(this)
    if (dialogManager.hasStartupDialog()) {
      dialogManager.startupDialog().show()
    } else {
      StartupManager.onStartup(this)
    }
  }

  /**
   * Sends the analytics "search" event with the dictionary name, search type and letters.
   */
  private fun logSearchEvent(st: SearchType, letters: String) {
    val params =
        Bundle().apply {
          putString("content_type", engine.wordList.name)
          putString("item_id", st.toString())
          putString("searchLetters", letters)
        }
    logEventWithBundle("search", params)
  }

  /**
   * Only "Theme" changes take effect while the activity runs; other keys are read by
   * readPreferences when settings return. Registered in onCreate and unregistered in onDestroy.
   */
  private val preferenceListener =
      SharedPreferences.OnSharedPreferenceChangeListener { prefs: SharedPreferences, key: String? ->
        when (key) {
          "Theme" -> {
            val theme = prefs.getString("Theme", "light")
            theme?.let { applyTheme(it) }
          }
        }
      }

  /**
   * Handles the return from the settings screen. The old score type is captured before
   * readPreferences overwrites it.
   */
  private val resultLauncher: ActivityResultLauncher<Intent> =
      registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
          result: ActivityResult ->
          Log.d(TAG, "onActivityResult: $result.resultCode")
          if (result.resultCode == Activity.RESULT_OK) {
              val scoring = engine.wordGames.gamesType
              val contentChanged = readPreferences()
              Log.d(TAG, "Display changed : $contentChanged, Fon Size : $fontSize")
              if (contentChanged) {
                  refreshResultsAdapter()
              }
              // Scores are counted as the words are found, so another score type searches again.
              val shown = engine.searchResult
              // For example, if the score type changes while 30 words are shown, the shown search
              // runs again with its own type, letters and size. If no words are shown, nothing
              // runs.
              if (scoring != engine.wordGames.gamesType && shown.wordCount() > 0) {
                  runSearch(shown.searchType, shown.inputLetter, shown.inputSize)
              }
          }
      }

    /**
     * index is a child position as returned by getRadioIndex, and that child must be a
     * RadioButton.
     */
    private fun checkRadio(group: RadioGroup, index: Int) {
        (group.getChildAt(index) as RadioButton).isChecked = true
    }

    /**
     * Inflates the result-options layout and sets its controls from the current fields. font_sizes
     * entries are parsed as ints: the first gives the seek bar minimum and the last the maximum.
     */
    private fun buildOptionsView(): DisplayOptions {
        val contentView: View = LayoutInflater.from(this).inflate(R.layout.dialog_result_options, null)
        val radioWordSort = contentView.findViewById<RadioGroup>(R.id.rg_word_sort)
        val radioLenSort = contentView.findViewById<RadioGroup>(R.id.rg_length_sort)
        val seekBar = contentView.findViewById<IndicatorSeekBar>(R.id.font_seekbar)

        val fontSizes: Array<String> = with(MDUtil) { getStringArray(R.array.font_sizes) }
        val minSize = fontSizes[0].toInt()
        val maxSize = fontSizes[fontSizes.size - 1].toInt()
        checkRadio(radioWordSort, wordSorting)
        checkRadio(radioLenSort, lengthSorting)
        seekBar.setMin(minSize.toFloat())
        seekBar.setMax(maxSize.toFloat())
        seekBar.setProgress(fontSize.toFloat())
        return DisplayOptions(contentView, radioWordSort, radioLenSort, seekBar, minSize)
    }

    /**
     * Words flow left to right and wrap onto new rows like text. Stable ids let the RecyclerView
     * keep item views across notifyDataSetChanged, and tapping a word opens its definition.
     */
    private fun setupResultList() {
      adapter = WordListAdapter(engine.searchResult)
      adapter.setHasStableIds(true)

      val layoutManager = FlexboxLayoutManager(this)
      layoutManager.flexDirection = FlexDirection.ROW
      layoutManager.flexWrap = FlexWrap.WRAP
      layoutManager.justifyContent = JustifyContent.FLEX_START
      binding.resultList.recyclerView.layoutManager = layoutManager
      binding.resultList.recyclerView.adapter = adapter
      binding.resultList.recyclerView.setHasFixedSize(true)
      val cacheSize: Int = resources.getInteger(R.integer.list_cache_size)
      binding.resultList.recyclerView.setItemViewCacheSize(cacheSize)

      adapter.wordClickListener = { word: String ->
        openDefinitionActivity(word)
      }
    }

  /**
   * On OK, the three choices are compared with the fields. Only when one differs are the fields
   * updated, saved as strings to match readIntPref, and the list redrawn. Score type and colour
   * are not part of this dialog.
   */
  private fun showSortOptions() {
      val displayOptions = buildOptionsView()
      MaterialDialog(this).apply {
          title(R.string.dlg_title_result_options)
          customView(view = displayOptions.contentView)
          cancelable(true)
          positiveButton(com.cydaren.ads.R.string.btn_ok) { dialog ->
              val wordSort = getRadioIndex(displayOptions.radioWordSort)
              val lengthSort = getRadioIndex(displayOptions.radioLengthSort)
              val fontSize = displayOptions.fontSeekBar.progress

              val optionsChanged =
                  wordSort != wordSorting ||
                          lengthSort != lengthSorting ||
                          fontSize != this@SearchActivity.fontSize
              if (optionsChanged) {
                  wordSorting = wordSort
                  lengthSorting = lengthSort
                  this@SearchActivity.fontSize = fontSize

                  val prefs = PreferenceManager.getDefaultSharedPreferences(this@SearchActivity)
                  prefs
                      .edit()
                      .putString("WordSorting", wordSorting.toString())
                      .putString("LengthSorting", lengthSorting.toString())
                      .putString("FontSize", this@SearchActivity.fontSize.toString())
                      .apply()
                  refreshResultsAdapter()
              }
              dialog.dismiss()
          }
          show()
      }
  }

  private fun hideProgress() {
    binding.searchHeader.progressBar.visibility = View.INVISIBLE
  }

  private fun showProgress() {
    binding.searchHeader.progressBar.visibility = View.VISIBLE
  }

  /**
   * Uses the current form values; resultLauncher and onRestoreInstanceState call runSearch
   * directly with other values.
   */
  private fun search() {
    runSearch(searchType, searchInput, wordSize)
  }

  /**
   * Only ever reset, in clearResults.
   */
  private var lastQuery = ""

  /**
   * Clears old results and disables the search button, searches in the background, and then on the
   * UI thread redraws the list, reports either the count and time or the error, re-enables the
   * button and calls onSearchDone.
   */
  private fun runSearch(st: SearchType, query: String, wordSize: Int) {
    logSearchEvent(st, query)
    showProgress()
    val startMs = System.currentTimeMillis()
    Log.d(TAG, "Start search ($st:${query})")

    binding.searchHeader.btnSearch.isEnabled = false
    clearResults()

    runInBackground(this) { ref ->
      // An empty string marks success. The catch block replaces it with the exception message,
      // or with the exception's name when it has none.
      var searchException: String? = ""
      var wordCount = 0
      try {
        wordCount = engine.search(this@SearchActivity, st, query, wordSize)
      } catch (ex: Exception) {
        searchException = ex.message ?: ex.toString()
        Log.e(TAG, "Search error: $searchException")
        ex.printStackTrace()
      }
      // The UI step runs only if the activity is still referenced and not destroyed; otherwise the
      // button state and the hook are left as they are.
      ref.runIfAlive { activity ->
        if (!activity.isDestroyed) {
          refreshResultsAdapter()
          hideProgress()
          val error = searchException
          if (error.isNullOrBlank()) {
            // Elapsed time is shown in seconds: 1234 ms becomes 1.234.
            val elapsed = System.currentTimeMillis() - startMs
            val message = getString(R.string.msg_found_summary, wordCount, elapsed / 1000.0f)
            showLoggedMessage(message, 'D')
          } else {
            showLoggedMessage(error, 'E')
          }
          binding.searchHeader.btnSearch.isEnabled = true
          onSearchDone()
        }
      }
    }
  }

  /**
   * Rows are listed as given, and wordSizeListener still maps row n to length n + 1, so the sizes
   * must follow that order.
   */
  protected fun setAvailableWordSizes(sizes: Array<String>) {
    val sizeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, sizes)
    Log.d(TAG, "setAvailableWordSizes(${sizeAdapter.count})")
    sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    val szSelect: Spinner = binding.searchHeader.spnSearchSize
    val selected = szSelect.selectedItemPosition
    szSelect.adapter = sizeAdapter
    // A new adapter selects row 0; the chosen length stays when the new list still has it.
    if (selected < sizes.size) szSelect.setSelection(selected)
    szSelect.setBackgroundResource(R.drawable.dropdown_box)
  }

  /**
   * Sets the per-app locale through AppCompat from a language tag.
   */
  private fun applyLocale(lang: String) {
    val appLocale = LocaleListCompat.forLanguageTags(lang)
    AppCompatDelegate.setApplicationLocales(appLocale)
  }

  /**
   * A null name is passed to the engine as "". The subtitle shows the caption of whichever list
   * the engine ends up with.
   */
  private fun applyDictionary(dictionaryName: String?) {
    engine.setWordList(dictionaryName ?: "")
    supportActionBar?.subtitle = engine.wordList.caption
    Firebase.analytics.setUserProperty("active_word_list", dictionaryName)
  }

  /**
   * With trigger true (from the menu), the dialog can be cancelled and the current list is
   * preselected by its id. With trigger false (at startup), the user must pick, and -1 preselects
   * nothing. The choice is saved under "Dictionary" and applied at once.
   */
  private fun showDictionaryDialog(trigger: Boolean) {
    val mru: Int = if (trigger) engine.wordList.id else -1
    MaterialDialog(this).apply {
      cancelable(trigger)
      title(R.string.dlg_title_select_dict)
      listItemsSingleChoice(
          items = engine.wordLists.descriptionArray.asList(),
          initialSelection = mru,
      ) { dialog: MaterialDialog, index: Int, _: CharSequence ->
        Log.d(TAG, "Selected: $index")
        val wordList: WordList = engine.wordLists[index]
        val pref = PreferenceManager.getDefaultSharedPreferences(this@SearchActivity)
        pref.edit { putString("Dictionary", wordList.name) }
        applyDictionary(wordList.name)
        dialog.dismiss()
      }
      show()
    }
  }

  /**
   * Empties the result and the status line before a new search, so old words are not shown while
   * it runs.
   */
  private fun clearResults() {
    lastQuery = ""
    engine.searchResult.clear()
    binding.statusText.text = ""
    adapter.notifyDataSetChanged()
  }

  /**
   * Pushes sorting and font size into the adapter and redraws every row; the result data itself is
   * unchanged.
   */
  private fun refreshResultsAdapter() {
    adapter.groupSorting = GroupSorting(lengthSorting)
    adapter.wordSorting = WordSorting(wordSorting)
    adapter.textSize = fontSize
    adapter.notifyDataSetChanged()
  }

  /**
   * The level letter is case-insensitive. An unknown letter logs nothing but still shows the
   * message.
   */
  protected fun showLoggedMessage(msg: String, level: Char) {
    when (level.uppercaseChar()) {
      'E' -> Log.e(TAG, msg)
      'D' -> Log.d(TAG, msg)
      'I' -> Log.i(TAG, msg)
      'V' -> Log.v(TAG, msg)
      'W' -> Log.w(TAG, msg)
    }
    showStatusMessage(msg)
  }

  /**
   * Open for subclasses. The free version shows a dialog with OK and a purchase button; otherwise
   * the message goes to the status line.
   */
  protected open fun showAlert(msg: String) {
    if (app.isFreeVersion) {
      MaterialDialog(this).apply {
        message(text = msg)
        negativeButton(com.cydaren.ads.R.string.btn_ok)
        positiveButton(R.string.btn_buy_pro) { dialog ->
          this@SearchActivity.app.purchasePro()
          dialog.dismiss()
        }
        show()
      }
    } else {
      showStatusMessage(msg)
    }
  }

  /**
   * Shows the message both in the status line and as a toast.
   */
  private fun showStatusMessage(msg: String) {
    binding.statusText.text = msg
    showToast(msg)
  }

  /**
   * Copies the word API settings from the activated remote config into DefinitionActivity's static
   * fields right before each launch, so every launch reads the latest activated values.
   */
  private fun openDefinitionActivity(word: String) {
    val definitionIntent = Intent(this, DefinitionActivity::class.java)
    definitionIntent.putExtra("word", word)
    definitionIntent.putExtra("scrabble_mode", true)
    DefinitionActivity.word_api_url = Firebase.remoteConfig.getString("word_api_url")
    DefinitionActivity.word_api_key = Firebase.remoteConfig.getString("word_api_key")
    AppInfo.startActivitySafely(this, definitionIntent)
  }

  /**
   * Position of the checked button among the group's children, the same index that checkRadio
   * takes.
   */
  private fun getRadioIndex(group: RadioGroup): Int {
    return group.indexOfChild(group.findViewById(group.checkedRadioButtonId))
  }

  /**
   * Reads an int stored as a string: "16" gives 16. "abc", or a value stored as a non-string type,
   * ends in the catch and gives defVal.
   */
  private fun readIntPref(key: String?, defVal: Int): Int {
    return try {
      val prefs = PreferenceManager.getDefaultSharedPreferences(this)
      val value = prefs.getString(key, Integer.toString(defVal))
      value?.toInt() ?: defVal
    } catch (ex: Exception) {
      defVal
    }
  }

  /**
   * Order matters: language before super, then theme, back handling, content view, remote config,
   * setupViews (which creates the engine), readPreferences (which needs the engine), the
   * preference listener, and startup dialogs last.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    initLanguage()
    super.onCreate(savedInstanceState)

    applyTheme(PreferenceManager.getDefaultSharedPreferences(this).getString("Theme", "light") ?: "light")
    onBackPressedDispatcher.addCallback(this, backPressCallback)

    setContentView(binding.root)

    initRemoteConfig()

    setupViews()

    readPreferences()
    PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceListener)
    initAds()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    super.onCreateOptionsMenu(menu)
    menuInflater.inflate(R.menu.optionmenu, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      R.id.menu_exit -> finish()
      R.id.menu_buy_pro -> app.purchasePro()
      R.id.menu_dictionary -> showDictionaryDialog(true)
      R.id.menu_sort -> showSortOptions()
      R.id.menu_about -> DialogManager.getInstance(this).aboutDialog().show()
      R.id.menu_settings -> {
          val intent = Intent(this, SettingsActivity::class.java)
          resultLauncher.launch(intent)
      }
      else -> return super.onOptionsItemSelected(item)
    }
    return true
  }

  /**
   * The dictionary item shows only with more than one word list, and the purchase item only in the
   * free version.
   */
  override fun onPrepareOptionsMenu(menu: Menu): Boolean {
    super.onPrepareOptionsMenu(menu)
    menu.findItem(R.id.menu_buy_pro).isVisible = app.isFreeVersion
    menu.findItem(R.id.menu_shop_scrabble).isVisible = showShopScrabble
    menu.findItem(R.id.menu_dictionary).isVisible = engine.getWordListCount() > 1
    return true
  }

  override fun onDestroy() {
    hideProgress()
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener)
    super.onDestroy()
  }

  /**
   * Saves spinner rows rather than enum values. The results go to a separate cache through
   * saveResultCache. Any exception is logged and swallowed, including one that would skip super.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    try {
      outState.putString(KEY_DICTIONARY_NAME, engine.wordList.name)
      outState.putInt(KEY_SEARCH_TYPE, binding.searchHeader.spnSearchType.selectedItemPosition)
      outState.putInt(KEY_WORD_SIZE, binding.searchHeader.spnSearchSize.selectedItemPosition)
      outState.putInt(KEY_WILDCARD_COUNT, wildcardCount)
      outState.putString(KEY_SEARCH_TEXT, binding.searchHeader.edSearch.text.toString())
      outState.putString(KEY_STATUS, binding.statusText.text.toString())
      outState.putInt(KEY_FONT_SIZE, fontSize)
      outState.putBoolean(KEY_REMEMBER_ZOOM, rememberZoom)
      outState.putInt(KEY_LAST_ZOOM, lastZoom)
      outState.putInt(KEY_SCORE_TYPE, engine.wordGames.gamesType)
      outState.putInt(KEY_WORD_SORTING, wordSorting)
      outState.putInt(KEY_LENGTH_SORTING, lengthSorting)
      outState.putInt(KEY_HIGHLIGHT_COLOR, engine.searchResult.highlightColor)
      engine.searchResult.saveResultCache(this)
      Log.d(TAG, "onSaveInstanceState (${outState.size()})")
      super.onSaveInstanceState(outState)
    } catch (ex: Exception) {
      Log.e(TAG, "SaveInstanceState: ${ex.message}")
    }
  }

  /**
   * Restores fields and spinners, with the listeners detached as in setupViews, then loads the
   * cached results. If the cache fails to load, the search runs again with the restored type and
   * size and the text box contents, which do not go through buildSearchQuery.
   */
  override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    super.onRestoreInstanceState(savedInstanceState)
    try {
      Log.d(TAG, "onRestoreInstanceState - START")
      applyDictionary(savedInstanceState.getString(KEY_DICTIONARY_NAME))
      val typeRow = savedInstanceState.getInt(KEY_SEARCH_TYPE)
      searchType = SearchType.fromResourcePosition(typeRow)
      binding.searchHeader.spnSearchType.onItemSelectedListener = null
      binding.searchHeader.spnSearchType.setSelection(typeRow)
      binding.searchHeader.spnSearchType.onItemSelectedListener = searchTypeListener
      val sizeRow = savedInstanceState.getInt(KEY_WORD_SIZE)
      // Rows map to lengths as in wordSizeListener: row 0 is no length, row n is length n + 1.
      wordSize = if (sizeRow > 0) sizeRow + 1 else 0
      binding.searchHeader.spnSearchSize.onItemSelectedListener = null
      binding.searchHeader.spnSearchSize.setSelection(sizeRow)
      binding.searchHeader.spnSearchSize.onItemSelectedListener = wordSizeListener
      wildcardCount = savedInstanceState.getInt(KEY_WILDCARD_COUNT)
      binding.searchHeader.edSearch.setText(savedInstanceState.getString(KEY_SEARCH_TEXT))
      binding.statusText.text = savedInstanceState.getString(KEY_STATUS)
      fontSize = savedInstanceState.getInt(KEY_FONT_SIZE)
      lastZoom = savedInstanceState.getInt(KEY_LAST_ZOOM)
      engine.wordGames.gamesType = savedInstanceState.getInt(KEY_SCORE_TYPE)
      rememberZoom = savedInstanceState.getBoolean(KEY_REMEMBER_ZOOM)
      wordSorting = savedInstanceState.getInt(KEY_WORD_SORTING)
      lengthSorting = savedInstanceState.getInt(KEY_LENGTH_SORTING)
      engine.searchResult.highlightColor = savedInstanceState.getInt(KEY_HIGHLIGHT_COLOR)
      // Both restored sorting values index straight into enum values, as in readPreferences.
      engine.searchResult.wordSorting = WordSorting.values()[wordSorting]
      engine.searchResult.groupSorting = GroupSorting.values()[lengthSorting]
      engine.searchResult.gameType = engine.wordGames.gamesType
      engine.searchResult.loadResultCache(this) {
        Log.d(TAG, "Success = $it")
        if (it) {
          refreshResultsAdapter()
        } else {
          runSearch(searchType, binding.searchHeader.edSearch.text.toString(), wordSize)
        }
      }
      Log.d(TAG, "onRestoreInstanceState - END")
    } catch (ex: Exception) {
      Log.e(TAG, "RestoreInstanceState: ${ex.message}")
    }
  }

  /**
   * Ignores the row of the current type. For a new type, it clears the letters if the type needs
   * none, resets the length to row 0 if it needs no size, and searches at once if it needs no
   * input.
   */
  fun onSearchTypeSelected(position: Int) {
    if (searchType.getResourcePosition() != position) {
      searchType = SearchType.fromResourcePosition(position)
      if (searchType.isNoLettersRequire()) {
        binding.searchHeader.edSearch.setText("")
      }
      if (searchType.isNoSizeRequire()) {
        binding.searchHeader.spnSearchSize.setSelection(0)
      }
      if (searchType.isNoInputRequire()) {
        binding.searchHeader.btnSearch.performClick()
      }
    }
  }

  /**
   * Hides the soft keyboard for the search box's window.
   */
  private fun hideKeyboard() {
    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(binding.searchHeader.edSearch.windowToken, 0)
  }
}
