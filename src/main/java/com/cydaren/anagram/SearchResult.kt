/*
 * Collects the words a search produces, groups and sorts them, and renders them either as styled
 * text for one word or as one HTML page for the whole result. All state lives in one ResultData:
 * words, scores and flags are parallel lists indexed by word position, and each WordGroup holds
 * indices into them rather than copies. initialize must run before the add calls, sortGroups and
 * sortWords reorder those indices in place, and toHtml sorts and then walks the groups into a
 * reused builder that saveHtml writes out. ResultData is also written to and read back from a
 * single JSON file in the app cache, so a result can be restored without searching again.
 */
package com.cydaren.anagram

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log

import app.store.logAnalyticsEvent
import app.store.logError
import app.store.logEvent
import app.store.recordErrorWithKey
import app.store.runInBackground
import app.store.runOnMainThread

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectOutputStream
import java.io.OutputStreamWriter
import java.util.Locale

@Suppress("unused")
/**
 * ค้นหาคำและบันทึกผลการค้นหาที่อยู่ภายใต้เงื่อนไขของผู้ใช้
 *
 */
@SuppressLint("DefaultLocale")
class SearchResult(private val engine: AnagramEngine) {
    /**
     * Only initialize changes the grouping, so a result keeps one grouping while words are added;
     * add(word, matchFlags) reads it to choose each word's group.
     */
    var grouping: WordGrouping
        get() = data.grouping
        private set(grouping) {
            data.grouping = grouping
        }

    val searchType: SearchType
        get() = data.searchType

    var gameType: Int
        get() = data.gameType
        set(gameType) {
            data.gameType = gameType
        }
    /**
     * Every public property reads through this object, so when loadResultCache replaces it they
     * all switch to the loaded result at once.
     */
    private var data = ResultData()
    var groupSorting: GroupSorting
        get() = data.groupSorting
        set(sorting) {
            data.groupSorting = sorting
        }
    var wordSorting: WordSorting
        get() = data.wordSorting
        set(sorting) {
            data.wordSorting = sorting
        }

    val inputLetter: String
        get() = data.inputLetters

    /**
     * Groups hold word indices, not words; the lists returned here and by words are the live ones,
     * so edits made through them change the result.
     */
    val groups: MutableList<WordGroup>
        get() = data.wordGroups

    val words: MutableList<CharArray>
        get() = data.words

    /**
     * สำหรับเก็บ HTML ที่ใช้ในการแสดงผลคำ
     *
     */
    private val html = StringBuilder()
    /**
     * Search id of the last result written to the cache file; it is set only after a write
     * succeeds, so a failed save is tried again on the next call.
     */
    private var lastCacheName = ""

    val inputSize: Int
        get() = data.inputSize

    var highlightColor: Int
        get() = data.highlightColor
        set(color) {
            data.highlightColor = color
        }


    /**
     * เริ่มต้นค่าพื้นฐาน
     *
     */
    fun initialize(searchType: SearchType, letters: String, inputSize: Int, gameType: Int) {
        data.searchType = searchType
        data.inputLetters = letters
        data.inputSize = inputSize
        data.gameType = gameType
        // ถ้าเป็นการค้นหาแบบ anagram หรือ pattern จะไม่จัดกลุ่ม
        grouping = if (searchType.isFormula()) WordGrouping.LETTER
        else if (searchType == SearchType.ANAGRAM || searchType == SearchType.PATTERN) WordGrouping.NONE
        else WordGrouping.LENGTH
        // Runs after grouping is chosen, since clear empties the lists and resets sorting to
        // LENGTH_ASC and ALPHABET but leaves grouping, gameType and the input fields alone.
        clear()
    }

    /**
     * เพิ่มคำเข้ากลุ่มกรณีเป็นคำเดี่ยว
     */
    fun add(word: CharArray) {
        // This overload groups by length whatever data.grouping holds and adds no match flags, so
        // flags stays empty and both renderers treat every word as unmatched; since flags is read
        // by word index whenever it is non-empty, one result should be filled through only one of
        // the two add overloads.
        data.words.add(word)
        val wordIndex = data.words.size - 1

        // Grouping
        val groupName = word.size.toString()
        var group = findGroup(groupName)
        if (group == null) {
            group = WordGroup(
                WordGrouping.LENGTH,
                groupName,
                data.groupSorting,
                data.gameType
            )
            data.wordGroups.add(group)
        }
        // getWordProperty leaves its answer in WordGames.WordProperty, which is read right after,
        // so the call must come before the reads. A group's extraSpaces grows to the largest
        // extraSpacesNeed among its words and is later used to pad every word in the group to one
        // width.
        if (engine.wordList.containDoubleLetter) {
            engine.wordGames.getWordProperty(word)
            val property = WordGames.WordProperty
            data.scores.add(property.score)
            if (property.extraSpacesNeed > group.extraSpaces) {
                group.extraSpaces = property.extraSpacesNeed
            }
        } else {
            // Both branches add exactly one score per word, keeping scores aligned with words.
            data.scores.add(engine.wordGames.getScore(word))
        }
        group!!.items.add(wordIndex)
    }

    /**
     * เพิ่มคำเข้ากลุ่ม
     */
    fun add(word: CharArray, matchFlags: Int) {
        // Taken before the add, so it is the new word's index, the same value the other overload
        // gets as size - 1 afterwards.
        val wordIndex = data.words.size
        data.words.add(word)
        data.flags.add(matchFlags)

        // Grouping
        val grouping =
            if (data.grouping == WordGrouping.LETTER) getLetterCategory(word, matchFlags)
            else word.size.toString()
        // A LETTER key is built from the matched letters, so words matching the same letters share
        // a group; other groupings fall back to the length as text.
        var group = findGroup(grouping)
        if (group == null) {
            group = WordGroup(data.grouping, grouping, data.groupSorting, data.gameType)
            data.wordGroups.add(group)
        }
        val wordScore: Int
        if (engine.wordList.containDoubleLetter) {
            engine.wordGames.getWordProperty(word)
            val property = WordGames.WordProperty
            wordScore = property.score
            data.scores.add(wordScore)
            if (property.extraSpacesNeed > group.extraSpaces) {
                group.extraSpaces = property.extraSpacesNeed
            }
        } else {
            wordScore = engine.wordGames.getScore(word)
            data.scores.add(wordScore)
        }

        // ถ้าจัดกลุ่มตามตัวอักษร ให้จำคะแนนของคำแรกในกลุ่มไว้
        if (data.grouping == WordGrouping.LETTER && group!!.items.isEmpty()) {
            group.wordScore = wordScore
        }
        group!!.items.add(wordIndex)
    }

    /**
     * Counts words across all groups; saveResultCache uses it for its 5000-word limit.
     */
    fun wordCount(): Int {
        return data.words.size
    }

    /**
     * ลบคำทั้งหมดออก และตั้งค่าการจัดเรียงกลับเป็นค่าเริ่มต้น
     *
     */
    fun clear() {
        // Each group's items are emptied before the groups themselves are dropped, and an error in
        // one group is logged so the rest are still cleared.
        try {
            for (group in data.wordGroups) {
                try {
                    group.items.clear()
                } catch (e: Exception) {
                    Log.e("Anagram", "SearchResult.clear error", e)
                    e.recordErrorWithKey("error_at", "SearchResult.clear: in-loop")
                }
            }
            data.words.clear()
            data.scores.clear()
            data.flags.clear()
            data.wordGroups.clear()
            data.groupSorting = GroupSorting.LENGTH_ASC
            data.wordSorting = WordSorting.ALPHABET
            // Only a request to the runtime to collect the freed lists; nothing here depends on it
            // running.
            System.gc()
        } catch (e: Exception) {
            Log.e("Anagram", "SearchResult.clear error", e)
            e.recordErrorWithKey("error_at", "SearchResult.clear: outside-loop\"")
        }
    }
    fun saveResultCache(context: Context) {
        // The id is built from search type, letters and size, so a later search with the same
        // three values is treated as already saved and not written again.
        val name = engine.getSearchId(searchType, inputLetter, inputSize)
        // ไม่ต้องบันทึกซ้ำ ถ้า search term เดียวกันถูกบันทึกไว้แล้ว
        if (name != lastCacheName) {
            // The write runs through runInBackground, so data is serialized as it is when the task
            // runs, not as it was at this call.
            runInBackground(context) {
                if (wordCount() <= 5000) {
                    try {
                        // Only one result is cached: the file is always named result, and each
                        // save replaces it.
                        val cacheFile = File(context.cacheDir, "result")
                        if (cacheFile.exists()) {
                            cacheFile.delete()
                        }
                        val jsonResult =
                            Json.encodeToString(ResultData.serializer(), data)
                        cacheFile.writeText(jsonResult)
                        lastCacheName = name
                        Log.d("Anagram-ResultCache", "Save success : ${data.words.size} words")
                    } catch (e: Exception) {
                        Log.w("Anagram-ResultCache", "Save error : ${e.message}")
                        context.logEvent("save_result_cache_error")
                        e.printStackTrace()
                    }
                } else {
                    Log.w("Anagram-ResultCache", "Total words is too large (${data.words.size}), skip saveResultCache")
                    // The cache of an earlier search would otherwise be read back for this one.
                    clearResultCache(context)
                }
            }
        } else {
            Log.d("Anagram-ResultCache"," "+name+" already saved")
        }
    }

    /**
     * โหลด cache ของ result จากไฟล์ ที่เคยบันทึกไว้หลังค้น
     *
     * @param onResult ได้ค่า true ถ้าโหลดสำเร็จ
     */
    fun loadResultCache(context: Context, onResult: (Boolean) -> Unit) {
        // Reading and decoding run in the background; onResult is posted to the main thread, with
        // false when the file is missing or decoding throws.
        runInBackground(context) { ref ->
            var success = false
            try {
                val cacheFile = File(context.cacheDir, "result")
                if (cacheFile.exists()) {
                    val text = cacheFile.readText()
                    // The whole ResultData is swapped, including sortings, grouping, highlight
                    // color and gameType, so the restored result renders as it did when saved;
                    // lastCacheName is not updated here.
                    data = Json.decodeFromString(
                        ResultData.serializer(),
                        text
                    )
                    Log.d("Anagram-ResultCache", "Load success: ${data.words.size} words")
                    success = true
                    logAnalyticsEvent("load_result_cache", "cache_name", cacheFile.name)
                } else {
                    Log.d("Anagram-ResultCache", "Cache file not exist, renew search")
                }
            } catch (e: java.lang.Exception) {
                // A failed decode leaves an empty result rather than a partly filled one.
                data = ResultData()
                e.logError("Anagram-ResultCache", "Load result cache error")
            }
            ref.runOnMainThread {
                onResult(success)
            }
        }
    }

    fun sortGroups(sorting: GroupSorting): Boolean {
        var isChanged = false
        // Formula searches re-sort even when the sorting is unchanged. The new sorting is stored
        // even when there is nothing to sort, but then the method returns false.
        if (data.groupSorting != sorting || searchType.isFormula()) {
            data.groupSorting = sorting
            if (data.grouping != WordGrouping.NONE && data.wordGroups.isNotEmpty()) {
                try {
                    // ไม่กำหนดลำดับของกรณี grouping none เพราะไม่มีการจัดเรียงอยู่แล้ว
                    when (data.grouping) {
                        WordGrouping.LENGTH -> {
                            // Names are parsed as numbers so "10" sorts after "2"; a plain string
                            // sort would put "10" first.
                            if (data.groupSorting == GroupSorting.LENGTH_ASC) data.wordGroups.sortBy { it.name.toInt() } // 1 -> many
                            else data.wordGroups.sortByDescending { it.name.toInt() } // many -> 1
                        }
                        // Letter groups ignore the requested sorting and always sort by name, e.g.
                        // "AB" before "E".
                        WordGrouping.LETTER -> data.wordGroups.sortWith(compareBy { it.name })
                        else -> {}
                    }
                    isChanged = true
                } catch (e: java.lang.Exception) {
                    e.logError("Anagram", "sortGroups error")
                }

            }
        }
        return isChanged
    }

    fun sortWords(sorting: WordSorting): Boolean {
        var isChanged = false
        // Unlike sortGroups, this returns true whenever the sorting differs, even if sorting a
        // group threw.
        if (data.wordSorting != sorting) {
            data.wordSorting = sorting
            // ในกรณีที่กลุ่มจัดเรียงกันไว้แบบเดิม ก็ต้องมาเรียงใหม่
            for (group in data.wordGroups) {
                try {
                    when (sorting) {
                        // Sorts the stored word indices, which puts words back in the order they
                        // were added.
                        WordSorting.ALPHABET -> group.items.sort()
                        // sortBy is stable, so words with equal scores keep their index order.
                        WordSorting.SCORE_ASC -> group.items.sortBy { data.scores[it] }
                        WordSorting.SCORE_DESC -> group.items.sortByDescending { data.scores[it] }
                        else -> {}
                    }
                } catch (e: java.lang.Exception) {
                    e.logError("Anagram", "sortWords error")
                }
            }
            isChanged = true
        }
        return isChanged
    }
    val description: String
        get() = "grouping=${data.grouping} groups=${data.wordGroups.size}, words=${data.words.size}, type=${data.searchType}, input=${data.inputLetters}"

    /**
     * Builds one word as colored text: the word, an optional score tag, trailing padding and
     * highlight spans for matched letters. groupIndex picks the group only for its extraSpaces;
     * wordIndex indexes words, scores and flags directly.
     */
    fun getStyledWord(groupIndex: Int, wordIndex: Int): CharSequence {
        val group = data.wordGroups[groupIndex]
        val word = data.words[wordIndex]
        val score = data.scores[wordIndex]
        val flags = if (data.flags.isEmpty()) 0 else data.flags[wordIndex]
        val isShowScore = isShowScore()
        val wordText =
            if (engine.wordList.containDoubleLetter) WordUtil.expandDoubleLetters(String(word))
            else String(word)
        // One-digit scores get a trailing space so the tag is four characters for scores up to 99,
        // e.g. 5 gives "[5] " and 12 gives "[12]"; the score span below relies on that width.
        val scoreStr = if (isShowScore) {
            (if(score>9) "[${score}]" else "[${score}] ")
        }
        else ""

        // ความยาวรวมของคำและคะแนน สำหรับเติมช่องว่างท้ายคำ
        var spanLength = word.size + scoreStr.length
        if (engine.wordList.containDoubleLetter) {
            spanLength += group.extraSpaces
        }

        var html = wordText + scoreStr
        // Pads with spaces up to spanLength, e.g. "cat" with score 5 gives "cat[5] " of length 7
        // and needs no padding; with double letters the group's extraSpaces makes the words of one
        // group equally wide.
        if (html.length < spanLength) html = html.padEnd(spanLength)

        val spannable = SpannableString(html)

        // Highlight found letters
        var startChar = -1
        // Letters that double letters before word[j] add to wordText, so j + shift is its place.
        var shift = 0
        // Walks runs of set bits: a run starts at the first matched letter and ends at the next
        // unmatched one, so flags 0b0110 on "CATS" highlights "AT" (indices 1 to 3). A run that
        // reaches the last letter ends at wordText.length, before the score.
        if (flags != 0) {
            for (j in word.indices) {
                if (isBitSet(flags, j)) {
                    if (startChar == -1) startChar = j + shift
                } else if (startChar > -1) {
                    addHighlight(spannable, startChar, j + shift)
                    startChar = -1
                }
                // shift grows after the letter is handled, so a lowercase letter moves only the
                // letters after it, e.g. in "cAT" with bits 1 and 2 set the highlight starts at
                // wordText index 2.
                if (engine.wordList.containDoubleLetter && Character.isLowerCase(word[j])) shift++
            }
            if (startChar > -1) addHighlight(spannable, startChar, wordText.length)
        }

        // Highlight score
        if (isShowScore) {
            // Colors the four-character score tag that starts right after the word text, using the
            // one span object held in the companion.
            spannable.setSpan(scoreSpan, wordText.length, wordText.length + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable
    }

    /**
     * Returns only the page header with a 14px font and no selection scripts; no closing tags are
     * appended.
     */
    fun emptyHtml(): String {
        return getHtmlHeader(false, 14)
    }

    // GenerateHTML
    fun toHtml(groupSort: GroupSorting, wordSort: WordSorting, fontSizeDp: Int): CharSequence {
        Log.w("Anagram", "toHtml")
        // The builder is shared with saveHtml and returned directly, so the previous page is
        // dropped here and the returned value changes on the next call.
        html.setLength(0)
        System.gc()
        val isAllowSelect = engine.wordList.definitionAvailable
        html.append(
            getHtmlHeader(
                isAllowSelect,
                fontSizeDp
            )
        )
        // Groups and words are sorted before rendering so the page follows the requested order;
        // each call does nothing when its sorting is already set, except sortGroups for formula
        // searches.
        sortGroups(groupSort)
        sortWords(wordSort)
        for (group in data.wordGroups) {
            itemsToHtml(html, group, group.items)
        }
        html.append(HTML_END)
        return html
    }

    /**
     * บันทึกไฟล์ข้อความ (HTML ปัจจุบันที่กำลังแสดงอยู่)
     * @param filePath
     */
    fun saveHtml(filePath: String) {
        // Writes nothing until toHtml has filled the builder; an existing file at the path is
        // replaced, and the writer uses the platform default charset.
        if (html.isNotEmpty()) {
            val file = File(filePath)
            if (file.exists()) {
                file.delete()
            }
            try {
                val stream = FileOutputStream(file)
                val writer = OutputStreamWriter(stream)
                writer.write(this.html.toString())
                writer.close()
                Log.d("Anagram", "Save result to $file")
            } catch (e: IOException) {
                Log.e("Anagram", "Error writing $file", e)
            }
        }
    }

    /**
     * ได้ค่าสถานะของการคลิกเลือกคำได้ หรือไม่
     *
     */
    val allowWordSelection: Boolean
        get() = engine.wordList.definitionAvailable

    /**
     * Fills the seven placeholders of HTML_BEGIN in order: script tags, the w color, the y color
     * and background, the m color and background, and the font size in px. A literal percent sign
     * added to HTML_BEGIN must be written as %% for this format call.
     */
    private fun getHtmlHeader(allowWordSelection: Boolean, fontSize: Int): String {
        val htmlColor = getHtmlColor(data.highlightColor)
        val selectScript =
            if (allowWordSelection) HTML_JS_HEADER else ""
        return String.format(
            Locale.US,
            HTML_BEGIN,
            selectScript,
            htmlColor,
            htmlColor,
            HIGHLIGHT_BACKGROUND,
            htmlColor,
            HIGHLIGHT_BACKGROUND,
            fontSize
        )
    }

    /**
     * แปลงรายการคำในกลุ่มเป็น HTML
     *
     */
    private fun itemsToHtml(html: StringBuilder, group: WordGroup, items: List<Int>): StringBuilder {
        // Empty groups produce no output, not even a header.
        val groupSize = items.size
        if (groupSize > 0) {
            html.append("<p>")
            // Letter groups show their name and, when the engine's games type is non-zero, the
            // score of the group's current first word; per-word scores are then hidden by
            // isShowScore.
            if (data.grouping == WordGrouping.LETTER) {
                html.append("<h>")
                html.append(group.name)
                html.append("</h>")
                if (engine.wordGames.gamesType != 0) {
                    val score = data.scores[items[0]]
                    html.append("<x> [")
                    html.append(score)
                    html.append("]</x>")
                }
                html.append("<br>")
            } else if (data.grouping == WordGrouping.LENGTH) {
                // LENGTH_HEADER gives e.g. "<h>5-Letters (12)</h><br>" for group "5" holding 12
                // words.
                html.append(String.format(Locale.ENGLISH, LENGTH_HEADER, group.name, groupSize))
            }

            val isShowScore = isShowScore()
            val containDoubleLetter = engine.wordList.containDoubleLetter
            for (i in items.indices) {
                val wordIndex = items[i]
                val word = data.words[wordIndex]
                var addedSpaces = 0
                html.append("<z>")
                // The word is written whole only when there is nothing to mark or expand;
                // otherwise letters are written one by one so each matched letter gets its own w
                // tag.
                if (data.flags.isEmpty() && !containDoubleLetter) {
                    html.append(word)
                } else {
                    val flag = if (data.flags.isEmpty()) 0 else data.flags[wordIndex]
                    for (j in word.indices) {
                        if (isBitSet(flag, j)) {
                            html.append("<w>")
                        }
                        val ch = word[j]
                        // Lowercase letters stand for double letters and are written through
                        // singleToDoubleMap; addedSpaces counts them for the padding below.
                        if (containDoubleLetter && Character.isLowerCase(ch)) {
                            html.append(WordUtil.singleToDoubleMap[ch])
                            addedSpaces++
                        } else {
                            html.append(ch)
                        }
                        if (isBitSet(flag, j)) {
                            html.append("</w>")
                        }
                    }
                }
                html.append("</z>")
                if (containDoubleLetter) {
                    // เติมช่องว่างให้แต่ละคำมีความกว้างเท่ากันภายในกลุ่ม
                    var extraSpaces = group.extraSpaces - addedSpaces - 1
                    if (isShowScore) {
                        val score = data.scores[wordIndex]
                        html.append("<x>[")
                        html.append(score)
                        html.append("]</x>")
                        if (score < 10) extraSpaces++
                    }
                    // With group.extraSpaces 2, a word with one double letter gets 2 - 1 - 1 = 0
                    // spaces, or 1 if a one-digit score is shown; a word with none gets 1. A
                    // negative count writes nothing.
                    for (j in 0 until extraSpaces) {
                        html.append(HTML_SPACE)
                    }
                } else if (isShowScore) {
                    val score = data.scores[wordIndex]
                    // A one-digit score gets a trailing &nbsp; so it takes the same width as a
                    // two-digit one.
                    if (score > 9) {
                        html.append("<x>[")
                        html.append(score)
                        html.append("]</x>")
                    } else {
                        html.append("<x>[")
                        html.append(score)
                        html.append("]&nbsp;</x>")
                    }
                }
                // A plain space separates words so the page can wrap between them.
                html.append(' ')
            }

            html.append("</p>")
        }
        return html
    }

    /**
     * Uses Java serialization, so o must implement Serializable or the write fails and is only
     * logged; an existing file is never overwritten, and mkdir creates only the last directory
     * level.
     */
    private fun saveObjectToFile(
        o: Any,
        directory: File,
        filename: String
    ) {
        if (!directory.exists()) directory.mkdir()
        val resultFile = File(directory, filename)
        if (!resultFile.exists()) {
            try {
                val fos = FileOutputStream(resultFile)
                val out = ObjectOutputStream(fos)
                out.writeObject(o)
                out.close()
                Log.d("Anagram", "Save result to $resultFile")
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("Anagram", "Save result error: $resultFile", e)
            }
        }
    }

    /**
     * Linear scan by name; names are unique because a group is created only when this returns
     * null.
     */
    private fun findGroup(name: String): WordGroup? {
        for (group in data.wordGroups) {
            if (group.name == name) return group
        }
        return null
    }


    /**
     * รวมตัวอักษรในตำแหน่งที่ found เป็น true เป็นชื่อ category
     */
    private fun getCategoryId(found: BooleanArray, c: CharArray): String {
        // Joins the letters of c at the positions where found is true, e.g. found [true, false,
        // true] over "CAT" gives "CT"; found must not be longer than c.
        var category = ""
        for (j in found.indices) {
            if (found[j]) category += c[j]
        }
        return category
    }

    /**
     * Builds the group key from the matched letters in word order; lowercase c, r and l become CH,
     * RR and LL, so a match on c alone gives "CH". A zero flag gives an empty key, so all words
     * without matches share one group.
     */
    private fun getLetterCategory(word: CharArray, flag: Int): String {
        var category = ""
        if (flag != 0) {
            for (j in word.indices) {
                if (isBitSet(flag, j)) {
                    val ch = word[j]
                    if (ch == 'c') category += "CH"
                    else if (ch == 'r') category += "RR"
                    else if (ch == 'l') category += "LL"
                    else category += word[j]
                }
            }
        }

        // กลุ่มที่มีตัวอักษรสองตัว ให้จัดตำแหน่งตามอักษร ให้เป็น ab ไม่ใช่ ba
        if (category.length == 2 && category[0] > category[1]) {
            // E.g. "TA" becomes "AT"; keys of other lengths keep word order.
            category = "" + category[1] + category[0]
        }
        return category
    }

    /**
     * Reads the highlight color from data at call time, so a color change affects only words
     * styled afterwards.
     */
    private fun addHighlight(s: Spannable, from: Int, to: Int): ForegroundColorSpan {
        val span = ForegroundColorSpan(data.highlightColor)
        s.setSpan(span, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return span
    }

    private fun isShowScore(): Boolean {
        // Per-word scores are hidden for letter grouping because each letter group shows one score
        // in its header instead.
        return data.gameType != 0 && data.grouping != WordGrouping.LETTER
    }
    private fun getHtmlColor(color: Int): String {
        val alpha = Color.alpha(color)
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        // Alpha becomes a fraction with three decimals, e.g. Color.argb(128, 255, 0, 0) gives
        // "rgba(255,0,0,0.502)"; Locale.US keeps the decimal separator a dot.
        return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)", red, green, blue, alpha / 255f)
    }

    private fun clearResultCache(context: Context) {
        val cacheFile = File(context.cacheDir, "result")
        // deleteRecursively also removes result if it is a directory.
        if(cacheFile.exists()) {cacheFile.deleteRecursively()}
    }

    /**
     * Serialized whole to JSON by saveResultCache, so every field type, including WordGroup and
     * the enums, must be serializable; a new field needs a default value, or cache files written
     * without it fail to decode and loadResultCache falls back to an empty result.
     */
    @Serializable
    data class ResultData(
        val words: MutableList<CharArray> = mutableListOf(), // Serializable ได้, MutableList หรือ ArrayList ก็ใช้ Serialize ได้
        val scores: MutableList<Int> = mutableListOf(), // สำหรับเก็บคะแนนของแต่ละคำ
        val flags: MutableList<Int> = mutableListOf(), // สำหรับเก็บค่า bit-flag ตำแหน่งที่ match ของแต่คำ (แสดงผลเป็นสี)
        val wordGroups: MutableList<WordGroup> = mutableListOf(),
        var searchType: SearchType = SearchType.getDefault(),
        var inputLetters: String = "", // สำหรับเก็บ input ของ user
        var inputSize: Int = 0, // ขนาดของ Input ที่ค้นหา
        var grouping: WordGrouping = WordGrouping.NONE,
        var groupSorting: GroupSorting = GroupSorting.LENGTH_ASC,
        var wordSorting: WordSorting = WordSorting.ALPHABET,
        var highlightColor: Int = 0xff0059ef.toInt(),
        var gameType: Int = GameType.Scrabble.value, // ตั้งค่า default scoring
    )

    companion object {
        const val SORT_ALPHABET = 0 // default
        const val SORT_SCORE_DESC = 1

        /**
         * scoreSpan is one span object set on every styled word, in the same color as the x tag in
         * HTML_BEGIN.
         */
        private val scoreColor = Color.rgb(210, 105, 30)
        val scoreSpan = ForegroundColorSpan(scoreColor);

        const val SORT_DESCENDING = 1
        private const val LENGTH_HEADER = "<h>%s-Letters (%d)</h><br>"
        const val SORT_ASCENDING = 0 // default

        private const val JQUERY = "jquery-3.4.1.min.js"
        /**
         * Added to the page header only when word definitions are available, loading scripts from
         * the app's assets.
         */
        private const val HTML_JS_HEADER =
            "<script type='text/javascript' src='file:///android_asset/${JQUERY}'></script>\n" +
                    "<script type='text/javascript' src='file:///android_asset/wordutil.js'></script>\n"
        private const val HIGHLIGHT_BACKGROUND = "rgba(0,0,0,0)"
        private const val HTML_SPACE = "&nbsp;"

        /**
         * Raw string template for String.format; $HIGHLIGHT_BACKGROUND is filled in by Kotlin when
         * the constant is built, the %s and %d placeholders by getHtmlHeader, and the body it
         * opens is closed by HTML_END.
         */
        private const val HTML_BEGIN =
            """<html>
<head>
%s<style type="text/css">
	h {color:#723900; font-weight:bold; }
	w {color:%s; background-color: $HIGHLIGHT_BACKGROUND; }
	w:selection {background:#FF6600; color:white; }
	w:active {color:white; }
   y {color:%s; background-color: %s; }
   m {color:%s; background-color: %s; }
	x {color:#D2691E; }
	z {color:black; }
	z:active {background-color:#33b5e5; color:white; }
	z:selection {background-color:#33b5e5; color:white; }
</style>
</head>

<body style="font-size:%dpx; font-family:Monaco,Courier,monospace;">

"""
        private const val HTML_END = """</body>
</html>"""
    }
}
