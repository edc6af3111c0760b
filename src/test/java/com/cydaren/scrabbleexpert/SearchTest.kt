/*
 * Runs searches through the main screen's controls and checks the status line and the rows the
 * result list binds. search() picks the spinner rows, types the letters, clicks, and waits on the
 * main looper until the button is enabled again and a status shows. rows() binds each adapter
 * position to a fresh holder and writes highlighted letters in lower case. SearchTypeTest runs one
 * table row per search type on the French list.
 */
package com.cydaren.scrabbleexpert

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydaren.anagram.SearchResult
import com.cydaren.scrabbleexpert.free.MainActivity
import com.cydaren.scrabbleexpert.french.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters
import org.robolectric.RobolectricTestRunner

/**
 * Each call launches a new main screen, already past the first-start dialogs and set to the French
 * list.
 */
private fun start(): MainActivity = TestSupport.startMain().get()

/**
 * Picks search-type row [type] and size row [size], types [input], presses search (types needing
 * no letters search by themselves) and returns the status line once it shows.
 */
private fun MainActivity.search(type: Int, input: String = "", size: Int = 0, click: Boolean = input.isNotEmpty()): String {
    findViewById<Spinner>(R.id.spnSearchType).setSelection(type)
    // The looper runs after each selection, so its listener is done before the next control is
    // set.
    TestSupport.idle()
    findViewById<Spinner>(R.id.spnSearchSize).setSelection(size)
    TestSupport.idle()
    findViewById<EditText>(R.id.edSearch).setText(input)
    val button = findViewById<Button>(R.id.btnSearch)
    val status = findViewById<TextView>(R.id.statusText)
    // By default the button is clicked only when letters were typed; callers pass click = true to
    // search with an empty field.
    if (click) button.performClick()
    // An enabled button alone isn't enough, because the status must also be filled in.
    TestSupport.waitFor("search") { button.isEnabled && status.text.isNotEmpty() }
    return status.text.toString()
}

/** The result list's rows as the adapter binds them, highlighted letters in lower case. */
private fun MainActivity.rows(): List<String> {
    val list = findViewById<RecyclerView>(R.id.recyclerView)
    @Suppress("UNCHECKED_CAST")
    val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    return (0 until adapter.itemCount).map { position ->
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        val text = (holder.itemView as TextView).text
        val chars = text.toString().toCharArray()
        (text as Spanned).getSpans(0, text.length, ForegroundColorSpan::class.java)
            .filter { it !== SearchResult.scoreSpan }
            .forEach { span -> for (i in text.getSpanStart(span) until text.getSpanEnd(span)) chars[i] = chars[i].lowercaseChar() }
        // Trimming removes the padding after one-digit scores, as in "CIEL[6]".
        String(chars).trim()
    }
}

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Test
    fun anagramGivesTheWordsOfAllTheLettersWithTheirScores() {
        val activity = start()
        val status = activity.search(0, "CIEL")
        // The status reports the count, then the time with two decimals.
        assertTrue(status, Regex("2 words found in \\d+\\.\\d\\d seconds").matches(status))
        assertEquals(listOf("CIEL[6]", "LICE[6]"), activity.rows())

        // The "?" becomes a different letter in each word, and that letter shows in lower case, as
        // the h in "ChIE[9]".
        activity.search(0, "CIE?")
        assertEquals(
            "CEcI[8] ChIE[9] CIEl[6] CImE[7] CInE[6] CIrE[6] CItE[6] CIvE[9] CrIE[6] dECI[7] EpIC[8] lICE[6] sCIE[6] vICE[9]",
            activity.rows().joinToString(" ")
        )
    }

    @Test
    fun buildWordsGivesTheWordsOfTheLettersByLengthOrOfTheChosenSize() {
        val activity = start()
        // Without a size, words of every length from the letters come back, grouped as "n-Letters
        // (count)" header rows.
        assertEquals("9 words found", activity.search(5, "CHAT").substringBefore(" in "))
        assertEquals(
            "2-Letters (7) AC[4] AH[5] CA[4] CH[7] CT[4] HA[5] TA[2] 3-Letters (1) TAC[5] 4-Letters (1) CHAT[9]",
            activity.rows().joinToString(" ")
        )

        // Size row 3 keeps only the 4-letter group; the status still says "words" for a count of
        // one.
        assertEquals("1 words found", activity.search(5, "CHAT", size = 3).substringBefore(" in "))
        assertEquals(listOf("4-Letters (1)", "CHAT[9]"), activity.rows())
    }

    @Test
    fun accentedLettersAreFoldedForTheFrenchList() {
        val activity = start()
        // The accented É is matched as E.
        assertEquals("2 words found", activity.search(0, "ÉTÉ").substringBefore(" in "))
        assertEquals(listOf("ETE[3]", "TEE[3]"), activity.rows())
    }

    @Test
    fun inputThatCannotBeSearchedGetsItsMessage() {
        val activity = start()
        // Each triple is a search type, the letters typed, and the message expected in the status
        // line.
        for ((type, input, message) in listOf(
            Triple(9, "", R.string.msg_missing_word_length),
            Triple(0, "A", R.string.msg_require_two_letters),
            Triple(2, "", R.string.msg_require_one_letter),
            Triple(10, "ABCDE", R.string.msg_require_six_letters),
        )) {
            // The click is forced because several of these inputs are empty.
            assertEquals(activity.getString(message), activity.search(type, input, click = true))
        }
    }
}

/** One row per search type: spinner row, size row, letters, word count, the first rows shown. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class SearchTypeTest(
    private val name: String,
    private val type: Int,
    private val size: Int,
    private val input: String,
    private val count: Int,
    private val firstRows: String,
) {
    /**
     * Each array's fields follow the constructor: name, spinner row, size row, letters, count, and
     * the start of the rows.
     */
    companion object {
        @JvmStatic
        @Parameters(name = "{0}")
        fun rows() = listOf(
            arrayOf("Pattern", 1, 0, "C?E?", 8, "ChEf[12] ChEr[9] ChEz[18] CiEl[6] ClEf[9] ClEs[6] CrEa[6] CrEe[6]"),
            arrayOf("Starts with", 2, 1, "A", 8, "2-Letters (8) aC[4] aH[5] aI[2] aM[3] aN[2] aS[2] aU[2] aY[11]"),
            arrayOf("Ends with", 3, 5, "ASSE", 24, "6-Letters (24) AMasse[7] AXasse[15] BEasse[8] BRasse[8] CHasse[11]"),
            arrayOf("Containing", 4, 0, "IOU", 46, "5-Letters (3) iouLA[5] iouLE[5] SiouX[14] 6-Letters (9) BINiou[8]"),
            arrayOf("Contains letters", 6, 0, "XK", 23, "6-Letters (1) kLAxON[24] 7-Letters (2) kARBAUx[27] kLEENEx[25]"),
            arrayOf("2-letter words", 7, 0, "", 104, "2-Letters (104) AC[4] AH[5] AI[2] AM[3]"),
            arrayOf("3-letter words", 8, 0, "", 486, "3-Letters (486) ABU[5] ACE[5] AGE[4]"),
            arrayOf("Words by length", 9, 3, "", 1923, "4-Letters (1923) ABAT[6] ABBE[8] ABEE[6]"),
            arrayOf("Formula 7", 10, 0, "BRUTAL", 7, "E [9] BLUTeRA BRUTALe TABLeUR TABULeR I [9] BRULAiT N [9] BRULAnT O [9] TRoUBLA"),
            arrayOf("Formula 8", 11, 0, "JOUETS", 11, "AE [15] aJOUTEeS AM [16] JOUTamES AR [15] JOUTEraS raJOUTES AS [15] JOUTaSsE AT [15] JOUTatES EU [15] JOUTEuSe"),
            arrayOf(
                "Q without U", 12, 0, "", 10,
                "3-Letters (2) COQ[12] QQN[17] 4-Letters (3) CINQ[13] COQS[13] QQUN[18] 5-Letters (1) QQUUN[19] " +
                    "7-Letters (1) IRAQIEN[14] 8-Letters (1) IRAQIENS[15] 9-Letters (1) IRAQIENNE[16] 10-Letters (1) IRAQIENNES[17]"
            ),
            arrayOf("Vowel heavy", 13, 0, "", 710, "2-Letters (4) AI[2] AU[2] EU[2] OU[2] 3-Letters (5) AIE[3] EAU[3] EUE[3]"),
            arrayOf("No vowel", 14, 0, "", 36, "2-Letters (24) BD[5] CC[6] CG[5] CH[7]"),
        )
    }

    @Test
    fun givesTheWordsOfTheListThatFit() {
        val activity = start()
        // Checks that the spinner row really carries the named type, so a reordered array fails
        // here rather than in the counts.
        assertEquals(name, activity.resources.getStringArray(R.array.search_type)[type])
        assertEquals("$count words found", activity.search(type, input, size).substringBefore(" in "))
        val shown = activity.rows().joinToString(" ")
        // A space is added to both strings so the expected start must end on a whole row. The
        // message shows only the first 200 characters.
        assertTrue(shown.take(200), "$shown ".startsWith("$firstRows "))
    }
}
