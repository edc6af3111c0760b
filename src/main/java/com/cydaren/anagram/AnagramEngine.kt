/*
 * Runs word searches over word lists stored one file per word length. Each search opens a reader
 * for one length at a time, tests every word it returns with a WordUtil matcher, and adds each hit
 * to the shared searchResult, sometimes with an extra value such as a blank count, a position or a
 * bit flag. search is the entry point: it stores the Context, initializes searchResult for the
 * request and routes to one scan method. Readers dereference searchContext, so search, checkWord
 * or checkWords must run before any scan method is called on its own. getSearchId builds a key
 * string for a request from the list name, the game type and the input.
 */
package com.cydaren.anagram

import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import com.cydaren.anagram.SearchType.*
import util.SingletonHolder
import java.io.IOException
import java.io.PrintWriter
import java.util.Locale

/**
 * The constructor is private, so instances come only through the companion, which hands the
 * constructor reference to SingletonHolder along with a Context argument.
 */
class AnagramEngine private constructor(context: Context) {

    companion object : SingletonHolder<AnagramEngine, Context>(::AnagramEngine) {
        const val TAG = "Anagram"

        /**
         * Lower bound of every word-length loop here, so single-letter lists are never read by
         * these scans.
         */
        const val MIN_WORD_SIZE = 2
        const val MAX_WORD_SIZE = 15
    }

    /**
     * getWordReader applies !! to this field, so any scan run before it is set throws a
     * NullPointerException.
     */
    var searchContext: Context? = null

    /**
     * Inclusive upper length for the vowel, Q, prefix, suffix, containing and contain-letters
     * scans; buildWords uses the input letter count instead.
     */
    var maxWordSize = MAX_WORD_SIZE

    val wordLists: WordListManager
    
    private var selectedWordList: WordList? = null

    /**
     * Reads fall back to the default list while nothing is selected; init assigns the default, so
     * a selection exists from construction on.
     */
    var wordList: WordList
        get() = selectedWordList ?: wordLists.default
        set(value) { selectedWordList = value }

    val searchResult: SearchResult
    val wordGames: WordGames

    /**
     * Order matters: wordLists must exist before wordList is assigned, because the wordList getter
     * and the default both read it.
     */
    init {
        SearchType.initialize(context)

        wordLists = WordListManager(context)

        wordList = wordLists.default

        // searchResult receives this engine before init has finished, so it holds a reference to
        // an object whose later fields are not yet set.
        searchResult = SearchResult(this)

        // WordGames takes the default list's language, and setWordList does not rebuild it, so it
        // may not match a list selected later.
        wordGames = WordGames(wordLists.default.language)

        // Set the word list's version number inside the application preferences
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // 0 is returned when the key is absent, so the first run always writes the version; later
        // runs write only when it changes.
        if (pref.getInt("WordListVersion", 0) != wordLists.version) {
            pref.edit()
                .putInt("WordListVersion", wordLists.version)
                .apply()
        }
    }

    private fun format(format: String, vararg args: Any?): String {
        // Locale.ENGLISH keeps number formatting the same whatever the device locale is.
        return String.format(Locale.ENGLISH, format, *args)
    }

    /**
     * Opens the stream for one word length and wraps it with the selected list's mask; callers
     * must close the reader, which every scan does in a finally block. A null stream throws at the
     * !!.
     */
    private fun getWordReader(wordSize: Int): WordReader {
        val stream = wordLists.loadWordList(searchContext!!, wordSize)!!
        return WordReader(stream, wordSize, wordList.mask)
    }

    // Selects the word list with the given name, keeping the current one if none matches
    fun setWordList(name: String?) {
        // A null name is looked up as an empty string, and a failed lookup leaves the current list
        // selected.
        val list = wordLists.find(name ?: "")
        wordList = list ?: wordList
    }

    /**
     * Returns how many words this call read, not searchResult.wordCount(), so the number excludes
     * anything already held in searchResult.
     */
    fun browseWords(wordSize: Int): Int {
        var count = 0
        val loader = getWordReader(wordSize)
        try {
            var word = loader.read()
            while (word != null) {
                count++

                val bytes = WordUtil.toCharArray(word)
                searchResult.add(bytes)

                word = loader.read()
            }
        } finally {
            loader.close()
        }
        return count
    }

    /**
     * Tries every length from MIN_WORD_SIZE up to the number of input bytes, or only inputSize
     * when it is not 0. For example, 5 bytes with inputSize 0 scans lengths 2 to 5, while
     * inputSize 4 scans only 4. Fewer than 2 bytes scans nothing and returns the current count.
     */
    fun buildWords(input: String, inputSize: Int): Int {
        val letters = wordList.getAsciiBytes(input)!!

        // The check runs on the raw string, so any "?" switches every length to the blank-aware
        // matcher.
        val isIncludeBlank = input.contains("?")

        for (wordSize in MIN_WORD_SIZE .. letters.size) {
            if (inputSize != 0 && inputSize != wordSize) continue

            val loader = getWordReader(wordSize)
            try {
                if (isIncludeBlank) {
                    // Case: BUILD[ALL] with "?"
                    var word = loader.read()
                    while (word != null) {
                        // -1 means the word cannot be built; any other value is passed on to
                        // searchResult as the blank value.
                        val blank = WordUtil.matchWordBuild(letters, word)
                        if (blank != -1) {
                            val bytes = WordUtil.toCharArray(word)
                            searchResult.add(bytes, blank)
                        }

                        word = loader.read()
                    }
                } else {
                    // Case: BUILD[ALL] of A-Z only
                    var word = loader.read()
                    while (word != null) {
                        if (WordUtil.isBuildFrom(letters, word)) {
                            // Word found
                            val bytes = WordUtil.toCharArray(word)
                            searchResult.add(bytes)
                        }
                        
                        word = loader.read()
                    }
                }
            } finally {
                loader.close()
            }
        }
        // Returns the running total held by searchResult, not just the words added by this call.
        return searchResult.wordCount()
    }

    /**
     * Only the list whose length equals the input's byte count is read, and the scan stops at the
     * first exact byte match. Empty input returns false without opening a reader.
     */
    fun checkWord(context: Context, input: String): Boolean {
        var isWordFound = false
        searchContext = context

        val length = input.length
        if (length > 0) {
            val letters = wordList.getAsciiBytes(input)!!

            val loader = getWordReader(letters.size)
            try {
                var word = loader.read()
                // A match leaves word unchanged, so the loop ends through the flag and no further
                // word is read.
                while (word != null && ! isWordFound) {
                    val result = letters.contentEquals(word)
                    if (result) {
                        // found!
                        isWordFound = true
                    } else {
                        word = loader.read()
                    }
                }
            } finally {
                loader.close()
            }
        }
        return isWordFound
    }

    /**
     * True only when every non-empty input is found in the list of its length. The scan stops at
     * the first missing word. Empty inputs are skipped, so ["CAT", ""] returns whatever CAT gave,
     * while an empty list, or one holding only empty strings, returns false because the flag
     * starts false.
     */
    fun checkWords(context: Context, inputs: List<String>): Boolean {
        var isAllWordsFound = false
        searchContext = context

        for (input in inputs) {
            val length = input.length
            if (length > 0) {
                // Reset for each input so that a hit on an earlier word cannot carry over to this
                // one.
                isAllWordsFound = false
                val letters = wordList.getAsciiBytes(input)!!

                val loader = getWordReader(letters.size)
                try {
                    var word = loader.read()
                    while (word != null && ! isAllWordsFound) {
                        val result = letters.contentEquals(word)
                        if (result) {
                            // found!
                            isAllWordsFound = true
                        } else {
                            word = loader.read()
                        }
                    }
                } finally {
                    loader.close()
                }
                if (! isAllWordsFound) {
                    // Not found
                    break
                }
            }
        }
        return isAllWordsFound
    }

    fun getDefaultWordList(): WordList {
        return wordLists.default
    }

    fun getWordListCount(): Int {
        return wordLists.count()
    }

    /**
     * Blank letters drop the middle part, so ("prefix", "AB", 3) gives "prefix-AB-3" and
     * ("prefix", "", 3) gives "prefix-3".
     */
    fun getSearchId(name: String, letters: String, size: Int): String {
        return if (letters.isBlank()) {
            name + "-" + size
        } else {
            name + "-" + letters + "-" + size
        }
    }

    fun getSearchId(searchType: SearchType, letters: String, size: Int): String {
        var inputLetters = letters
        // Sorting lets inputs that sortLetters maps to the same string share one id, so the same
        // letters typed in a different order produce the same key.
        if (searchType.isInputSortAllow()) {
            inputLetters = WordUtil.sortLetters(letters)
        }

        val searchId = when (searchType) {
            ANAGRAM     -> getSearchId("anagram", inputLetters, 0)
            PATTERN     -> getSearchId("pattern", inputLetters, 0)
            PREFIX      -> getSearchId("prefix", inputLetters, size)
            SUFFIX      -> getSearchId("suffix", inputLetters, size)
            CONTAINING  -> getSearchId("containing", inputLetters, size)

            // These ids ignore letters and, except BY_LENGTH, also ignore size.
            LETTER2     -> "2letters"
            LETTER3     -> "3letters"
            BY_LENGTH   -> size.toString() + "letters"
            BUILD       -> getSearchId("build", inputLetters, size)

            FORMULA7    -> getSearchId("formula7", inputLetters, 0)
            FORMULA8    -> getSearchId("formula8", inputLetters, 0)

            // The letters are replaced by an empty string, so the id depends only on size.
            Q_NO_U      -> getSearchId("QnoU", "", size)

            CONTAIN_LETTERS -> getSearchId("contain_letters", inputLetters, size)

            VOWEL_HEAVY -> getSearchId("vowel_heavy", "", size)
            NO_VOWEL    -> getSearchId("vowel_non", "", size)
            else        -> ""
        }

        // Types with no id give an empty string without the list and game prefix; the others read
        // like "<list>-<game type>-anagram-<letters>-0".
        return if (searchId.isNotEmpty()) {
            wordList.name + "-" + wordGames.gameType.name + "-" + searchId
        } else {
            ""
        }
    }

    fun logWord(bts: ByteArray?) {
        val word = WordUtil.toCharArray(bts)
        // Logs the converted characters next to the raw bytes, which makes it possible to check
        // the byte-to-character mapping.
        Log.d(TAG, "${word.contentToString()} ${bts.contentToString()}")
    }

    /**
     * PrintWriter opens the path given, replacing any existing file. Failure to open, an
     * IOException, is reported on stderr and nothing is written.
     */
    fun saveWords (words: java.util.ArrayList<String>, fileName: String) {
        try {
            val out = PrintWriter(fileName)
            words.forEach { out.println(it) }
            out.close()
        } catch (e: IOException) {
            System.err.println("Error opening file.")
        }
    }

    fun search(context: Context, searchType: SearchType, letters: String, size: Int): Int {
        searchContext = context

        // searchResult is initialized with the request before dispatch, and the scan methods then
        // add to it.
        searchResult.initialize(searchType, letters, size, wordGames.gamesType)

        // Branches differ in what they return: browse and the vowel and Q scans return their own
        // hit count, while the others return searchResult.wordCount().
        return when (searchType) {
            ANAGRAM     -> searchAnagram(letters)
            PATTERN     -> searchPattern(letters)
            PREFIX      -> searchPrefix(letters, size)
            SUFFIX      -> searchSuffix(letters, size)
            CONTAINING  -> searchContaining(letters, size)

            // Advanced
            LETTER2     -> browseWords(2)
            LETTER3     -> browseWords(3)
            BY_LENGTH   -> browseWords(size)
            BUILD       -> buildWords(letters, size)

            // One or two "?" are prepended to the letters, so the anagram scan looks for words one
            // or two letters longer than the input, using blanks.
            FORMULA7    -> searchAnagram("?" + letters)
            FORMULA8    -> searchAnagram("??" + letters)

            // These types ignore the letters and filter only by length.
            Q_NO_U  -> searchQwithoutU(size)

            CONTAIN_LETTERS -> searchContainLetters(letters, size)

            VOWEL_HEAVY -> searchVowelHeavy(size)
            NO_VOWEL -> searchNoVowel(size)
            else        -> 0
        }
    }

    fun searchNoVowel(aSize: Int): Int {
        var count = 0

        // wordSize starts at 2, so the division below never divides by zero.
        for (wordSize in MIN_WORD_SIZE .. maxWordSize) {
            if (aSize != 0 && aSize != wordSize) continue

            val loader = getWordReader(wordSize)
            try {
                var word = loader.read()
                while (word != null) {
                    val percent = WordUtil.getVowelCount(word) * 100.0 / wordSize
                    // A percentage of exactly 0.0 occurs only with a vowel count of 0, so this
                    // keeps words with no vowels at all.
                    if (percent == 0.0) {
                        count++
                        val bytes = WordUtil.toCharArray(word)
                        searchResult.add(bytes)
                    }
                    word = loader.read()
                }
            } finally {
                loader.close()
            }
        }
        return count
    }

    fun searchVowelHeavy(aSize: Int): Int {
        var count = 0

        for (wordSize in MIN_WORD_SIZE .. maxWordSize) {
            if (aSize != 0 && aSize != wordSize) continue

            val loader = getWordReader(wordSize)
            try {
                var word = loader.read()
                while (word != null) {
                    val percent = WordUtil.getVowelCount(word) * 100.0 / wordSize
                    // At least 70% vowels: 3 of 4 gives 75.0 and 7 of 10 gives 70.0, which are
                    // kept, while 3 of 5 gives 60.0, which is dropped.
                    if (percent >= 70.0) {
                        count++
                        val bytes = WordUtil.toCharArray(word)
                        searchResult.add(bytes)
                    }
                    word = loader.read()
                }
            } finally {
                loader.close()
            }
        }
        return count
    }

    fun searchQwithoutU(aSize: Int): Int {
        var count = 0

        for (wordSize in MIN_WORD_SIZE .. maxWordSize) {
            if (aSize != 0 && aSize != wordSize) continue

            val loader = getWordReader(wordSize)
            try {
                var word = loader.read()
                while (word != null) {
                    // The test itself is delegated to WordUtil.isQwithoutU; this loop only scans
                    // each length and counts the hits.
                    val isFound = WordUtil.isQwithoutU(word)
                    if (isFound) {
                        // Word found
                        count++
                        val bytes = WordUtil.toCharArray(word)
                        searchResult.add(bytes)
                    }
                    word = loader.read()
                }
            } finally {
                loader.close()
            }
        }
        return count
    }

    //
    // ANAGRAM search
    //
    fun searchAnagram(input: String?): Int {
        // Only the list whose length equals the input byte count is read, so each "?" counts as
        // one letter of the word length.
        val letters = wordList.getAsciiBytes(input!!)!!

        val loader = getWordReader(letters.size)
        try {
            var word = loader.read()
            while (word != null) {
                // -1 means no anagram; any other value is stored with the word as its blank value.
                val blank = WordUtil.matchAnagram(letters, word)
                if (blank != -1) {
                    // Word found
                    val bytes = WordUtil.toCharArray(word)
                    searchResult.add(bytes, blank)
                }

                word = loader.read()
            }
        } finally {
            loader.close()
        }
        return searchResult.wordCount()
    }

    fun searchPattern(input: String): Int {
        val letters = wordList.getAsciiBytes(input)!!

        //
        // Pre-process word pattern
        //
        var flag = 0

        // Put flag on each wildcard position
        for (i in letters.indices) {
            if (letters[i] == WordUtil.WILDCARD) {
                flag = WordUtil.setWordFlag(flag, i)
            }
        }

        // Both branches scan the same list with the same matcher; the only difference is that the
        // flag is stored with each hit when the pattern has wildcards.
        if (flag == 0) {
            val loader = getWordReader(letters.size)
            try {
                var word = loader.read()
                while (word != null) {
                    val result = WordUtil.matchPattern(letters, word)
                    if (result) {
                        // Word found
                        val bytes = WordUtil.toCharArray(word)
                        searchResult.add(bytes)
                    }

                    word = loader.read()
                }
            } finally {
                loader.close()
            }
        } else {
            val loader = getWordReader(letters.size)
            try {
                var word = loader.read()
                while (word != null) {
                    val result = WordUtil.matchPattern(letters, word)
                    if (result) {
                        // Word found
                        val bytes = WordUtil.toCharArray(word)
                        searchResult.add(bytes, flag)
                    }

                    word = loader.read()
                }
            } finally {
                loader.close()
            }
        }
        return searchResult.wordCount()
    }

    /**
     * Reads lengths from the prefix length (at least 2) up to maxWordSize, and every hit stores a
     * flag over positions 0 to prefix length minus 1. The input must be non-empty, because
     * letters[0] is read.
     */
    fun searchPrefix(input: String?, inputSize: Int): Int {
        val letters = wordList.getAsciiBytes(input!!)!!

        val firstSize = maxOf(letters.size, MIN_WORD_SIZE)

        for (wordSize in firstSize..maxWordSize) {
            if (inputSize != 0 && inputSize != wordSize) continue

            val flag = WordUtil.getWordFlag(0, letters.size - 1)
            val loader = getWordReader(wordSize)
            val first = letters[0]
            // A non-wildcard first letter lets the reader seek to that letter, and a wildcard
            // starts from the first word. After that the loop reads on to the end of the list
            // instead of stopping when the prefix stops matching.
            var word = if (first != WordUtil.WILDCARD) loader.seek(first) else loader.read()
            try {
                while (true) {
                    val result = WordUtil.matchPrefix(letters, word)
                    if (result) {
                        // Word found
                        val bytes = WordUtil.toCharArray(word)
                        searchResult.add(bytes, flag)
                    }

                    word = loader.read()
                    if (word == null) break
                }
            } finally {
                loader.close()
            }
        }
        return searchResult.wordCount()
    }

    fun searchSuffix(input: String?, inputSize: Int): Int {
        val letters = wordList.getAsciiBytes(input!!)!!

        val firstSize = maxOf(letters.size, MIN_WORD_SIZE)
 
        for (wordSize in firstSize..maxWordSize) {
            if (inputSize != 0 && inputSize != wordSize) continue
 
            // Marks the last positions; a 3-letter suffix in a 6-letter word gives a flag over
            // positions 3 to 5.
            val flag = WordUtil.getWordFlag(wordSize - letters.size, wordSize - 1)
            val loader = getWordReader(wordSize)
            try {
                var word = loader.read()
                while (word != null) {
                    val result = WordUtil.matchSuffix(letters, word)
                    if (result) {
                        // Word found
                        val bytes = WordUtil.toCharArray(word)
                        searchResult.add(bytes, flag)
                    }

                    word = loader.read()
                }
            } finally {
                loader.close()
            }
        }
        return searchResult.wordCount()
    }
 
    /**
     * Unlike the other scans, letters is not checked with !! and is passed to containLetters as
     * returned. Lengths start at MIN_WORD_SIZE whatever the input size is.
     */
    fun searchContainLetters(inputLetters: String?, inputSize: Int): Int {
        val letters = wordList.getAsciiBytes(inputLetters!!)

        for (wordSize in MIN_WORD_SIZE .. maxWordSize) {
            if (inputSize != 0 && inputSize != wordSize) continue

            val loader = getWordReader(wordSize)
            try {
                var word = loader.read()
                while (word != null) {
                    // -1 means no match; any other value is stored with the word as its position.
                    val position = WordUtil.containLetters(word, letters)
                    // Word found
                    if (position != -1) {
                        val bytes = WordUtil.toCharArray(word)
                        searchResult.add(bytes, position)
                    }

                    word = loader.read()
                }
            } finally {
                loader.close()
            }
        }
        return searchResult.wordCount()
    }

    fun searchContaining(inputLetters: String?, inputSize: Int): Int {
        val letters = wordList.getAsciiBytes(inputLetters!!)!!

        // Words shorter than the substring cannot contain it, so scanning starts at its length, or
        // at 2 if that is larger.
        val firstSize = maxOf(letters.size, MIN_WORD_SIZE)

        for (wordSize in firstSize..maxWordSize) {
            if (inputSize != 0 && inputSize != wordSize) continue

            val loader = getWordReader(wordSize)
            try {
                var word = loader.read()
                while (word != null) {

                    val position = WordUtil.matchContaining(letters, word)
                    if (position > -1) {
                        // Word found
                        val flag = WordUtil.getWordFlag(position, position + letters.size - 1)
                        val bytes = WordUtil.toCharArray(word)
                        searchResult.add(bytes, flag)
                    }

                    word = loader.read()
                }
            } finally {
                loader.close()
            }
        }
        return searchResult.wordCount()
    }
}
