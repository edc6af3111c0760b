/*
 * Checks the anagram library's rules with Robolectric: letter and blank matching in WordUtil,
 * sorting and styling of a SearchResult, highlights after two-letter tiles, and WordReader
 * records. Most tests share the engine's one SearchResult, so @After resets it to an empty BUILD
 * search, and a test that changes the engine's word list puts it back in a finally block.
 */
package com.cydaren.scrabbleexpert

import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.cydaren.anagram.AnagramEngine
import com.cydaren.anagram.GroupSorting
import com.cydaren.anagram.SearchResult
import com.cydaren.anagram.SearchType
import com.cydaren.anagram.WordGames
import com.cydaren.anagram.WordGroup
import com.cydaren.anagram.WordGrouping
import com.cydaren.anagram.WordList
import com.cydaren.anagram.WordReader
import com.cydaren.anagram.WordSorting
import com.cydaren.anagram.WordUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class SearchRulesTest {
    /**
     * This is the engine's shared result, not a new one, so words added here stay visible to later
     * tests until it is reset.
     */
    private val result = AnagramEngine.invoke(RuntimeEnvironment.getApplication()).searchResult

    @After
    fun clearTheSharedResult() = result.initialize(SearchType.BUILD, "", 0, WordGames.ScrabbleFrench)

    /**
     * The WordUtil matchers take byte arrays, so each letter string is turned into its bytes.
     */
    private fun b(letters: String) = letters.toByteArray()

    @Test
    fun lettersAndBlanksMatchEachPlaceOnce() {
        // The expected value is a bit mask, with bit i marking place i of the word filled by the
        // blank: "AA" from "A?" uses the blank for its second A, giving 0b10. -1 means the tiles
        // can't make the word, as with one A for "ABA".
        assertEquals(0b10, WordUtil.matchWordBuild(b("A?"), b("AA")))
        assertEquals(-1, WordUtil.matchWordBuild(b("AB"), b("ABA")))
        assertEquals(-1, WordUtil.matchAnagram(b("AB?"), b("AB")))
        // Letters take their places before the blanks do.
        assertEquals(0b11, WordUtil.containLetters(b("AB"), b("?A")))
        assertEquals(-1, WordUtil.containLetters(b("AB"), b("AA")))
        assertTrue(WordUtil.matchPrefix(b("?C"), b("ACE")))
        assertFalse(WordUtil.matchPrefix(b("ACE"), b("AC")))
        assertFalse(WordUtil.matchPrefix(b("A"), null))
        assertTrue(WordUtil.matchSuffix(b("?E"), b("ACE")))
        assertFalse(WordUtil.matchSuffix(b("ACE"), b("CE")))
        assertEquals(3, WordUtil.matchContaining(b("OU"), b("BIJOU")))
        assertEquals(-1, WordUtil.matchContaining(b("OUX"), b("BIJOU")))
        assertFalse(WordUtil.isQwithoutU(b("QUOI")))
    }

    /**
     * Renders each item of one group as its styled text, which includes the score and its padding.
     */
    private fun SearchResult.texts(group: Int) = groups[group].getItems().map { getStyledWord(group, it).toString() }

    @Test
    fun resultsSortTheirGroupsAndWordsAndStyleScoresAndHighlights() {
        clearTheSharedResult()
        // Each word gets mask 0b1, so only its first letter is highlighted.
        listOf("ACCENTUAIS", "KA", "AA", "BA", "ACCENTUAI").forEach { result.add(it.toCharArray(), 0b1) }

        result.sortGroups(GroupSorting.LENGTH_DESC)
        // Groups are named by word length: ACCENTUAIS gives "10", ACCENTUAI "9", and KA, AA and BA
        // share "2".
        assertEquals(listOf("10", "9", "2"), result.groups.map { it.name })
        result.sortGroups(GroupSorting.LENGTH_ASC)
        assertEquals(listOf("2", "9", "10"), result.groups.map { it.name })

        result.sortWords(WordSorting.SCORE_DESC)
        // Scores under ten get a trailing space, so "[4] " is as wide as "[11]".
        assertEquals(listOf("KA[11]", "BA[4] ", "AA[2] "), result.texts(0))
        result.sortWords(WordSorting.SCORE_ASC)
        assertEquals(listOf("AA[2] ", "BA[4] ", "KA[11]"), result.texts(0))
        result.sortWords(WordSorting.ALPHABET)
        assertEquals(listOf("KA[11]", "AA[2] ", "BA[4] "), result.texts(0))

        val styled = result.getStyledWord(0, 1) as Spanned
        // For "AA[2] " the two spans are the highlighted first letter (0 to 1, from mask 0b1) and
        // the score (2 to 6).
        assertEquals(listOf(0 to 1, 2 to 6), styled.getSpans(0, styled.length, Any::class.java)
            .map { styled.getSpanStart(it) to styled.getSpanEnd(it) }.sortedBy { it.first })
        // With no game set, the words are shown without scores.
        result.gameType = WordGames.NONE
        assertEquals(listOf("KA", "AA", "BA"), result.texts(0))
        assertEquals("AB", WordGroup(WordGrouping.LETTER, "AB", GroupSorting.LENGTH_ASC, WordGames.NONE).getStyledText().toString())
    }

    @Test
    fun highlightsShowAndFallOnTheLettersAfterDoubleLetters() {
        val engine = AnagramEngine.invoke(RuntimeEnvironment.getApplication())
        val list = engine.wordList
        // Sets a list with CH, LL and RR as single tiles, where lower case c and l in a word stand
        // for CH and LL.
        engine.wordList = WordList(9, "Spanish", "Spanish", "Spanish", "es", 1, false, arrayOf("CH", "LL", "RR"))
        try {
            val fresh = SearchResult(engine)
            fresh.initialize(SearchType.BUILD, "", 0, WordGames.NONE)
            // Mask 0b1010 marks places 1 and 3 of "cAlO", the A and the O. After c and l expand to
            // two letters each, these sit at indexes 2 and 5 of "CHALLO".
            fresh.add("cAlO".toCharArray(), 0b1010)
            val styled = fresh.getStyledWord(0, 0) as Spanned
            val spans = styled.getSpans(0, styled.length, ForegroundColorSpan::class.java)
            assertEquals("CHALLO", styled.toString())
            // Alpha 255 means the highlight colour is fully opaque.
            assertEquals(255, Color.alpha(spans[0].foregroundColor))
            assertEquals(listOf("A", "O"), spans.map { styled.substring(styled.getSpanStart(it), styled.getSpanEnd(it)) })
        } finally {
            // The engine is shared, so its word list must be restored even when an assertion
            // fails.
            engine.wordList = list
        }
    }

    @Test
    fun wordReaderKeepsRecordsWholeWhenTheStreamGivesFewBytesAtATime() {
        // Each record is the word with every letter XORed with 'a', then a flag byte and a 0.
        val records = listOf("CHAT" to 1, "CIEL" to 3).flatMap { (word, flag) ->
            word.map { (it.code xor 'a'.code).toByte() } + listOf(flag.toByte(), 0)
        }.toByteArray()
        val stream = object : ByteArrayInputStream(records) {
            // Each read call returns at most two bytes, so a record arrives in pieces.
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 2))
        }
        // The first read() is expected to give the whole of CIEL, even though the stream returns
        // it two bytes at a time.
        assertEquals("CIEL", String(WordReader(stream, 4, 2).read()!!))
    }
}
