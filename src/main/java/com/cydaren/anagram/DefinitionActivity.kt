/*
 * Shows the definitions of the word passed in the launching Intent. onCreate reads the word and
 * mode, then asks DefinitionViewModel to fetch them with the companion's API url and key, and an
 * observer renders the result as HTML. Each <xref> tag is rewritten as a link whose tap opens
 * another DefinitionActivity for the linked word with scrabble mode off. One OnDefinitionEvent
 * listener in the companion is shared by every instance and is told of ad loading and lifecycle
 * changes.
 */
package com.cydaren.anagram

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat

class DefinitionActivity : AppCompatActivity() {

    /**
     * Set through setOnDefinitionEvent; ad calls receive this activity or the ad container, while
     * start and finish calls receive the current word and mode.
     */
    interface OnDefinitionEvent {
        fun onDefinitionAdLoad(containerLayout : LinearLayout)
        fun onDefinitionAdPause(activity: Activity)
        fun onDefinitionAdResume(activity: Activity)
        fun onDefinitionStart(word : String, scrabbleMode : Boolean)
        fun onDefinitionFinished(word : String, scrabbleMode : Boolean)
    }

    private var isConnectFailed = false

    private var progressBar: ProgressBar? = null
    private var txtDefinition: TextView? = null

    /**
     * These stay empty and true when the Intent has no word, and onStart and onStop still report
     * them that way.
     */
    private var mWord = ""
    private var mScrabbleMode = true

    companion object {
        /**
         * Static, so it applies to every instance until it is replaced.
         */
        private var onDefinitionEvent: OnDefinitionEvent? = null

        fun setOnDefinitionEvent(event: OnDefinitionEvent) {
            onDefinitionEvent = event
        }

        /**
         * Must be set before launch, because each fetch passes these values unchanged to the view
         * model.
         */
        var word_api_url: String = ""
        var word_api_key: String = ""

        private const val NEWLINE = "<br>"
        private const val SPACE = " "
    }

    private val viewModel: DefinitionViewModel by viewModels()

    /**
     * Entries with null text are skipped and get no number, so [noun with text, null text, verb
     * with text] yields items 1 and 2. A null part of speech shows as an empty bold tag. With no
     * numbered item, the localized no-definition message is returned instead.
     */
    private fun formatDefinitions(definitions: List<Definition>) : CharSequence {
        val allDefinitions = StringBuilder()

        var defNum = 0
        for (def in definitions) {
            def.text?.let {
                defNum++
                val definitionText = makeLinkableDefinition(it)
                allDefinitions.append("${defNum}. <b>${def.partOfSpeech ?: ""}</b> ${definitionText}${NEWLINE}${NEWLINE}")
            }
        }
        return if (defNum == 0) {
            getString(R.string.msg_no_definition_found)
        } else {
            allDefinitions
        }
    }

    /**
     * Used when no listener is set; the safe calls skip either view if it is absent from the
     * layout.
     */
    private fun hideAd() {
        val adContainer = findViewById<LinearLayout>(R.id.adBox)
        adContainer?.visibility = View.GONE
        val resLayout = findViewById<LinearLayout>(R.id.resultPanel)
        resLayout?.background = ResourcesCompat.getDrawable(resources, R.drawable.definition_body,null)
    }

    private fun loadDefinitionInBackground(word: String, scrabbleMode: Boolean = true) {
        progressBar?.visibility = View.VISIBLE
        // The spinner is hidden on every emission, Loading included, and an Error message is
        // rendered as HTML just like definitions.
        viewModel.definitions.observe(this) {result ->
            progressBar?.visibility = View.INVISIBLE
            when(result) {
                is DefinitionResult.Success -> {
                    val definitions = result.data
                    setTextViewHTML(txtDefinition,formatDefinitions(definitions).toString())
                }
                is DefinitionResult.Error -> {
                    val errorMessage = result.message
                    setTextViewHTML(txtDefinition, errorMessage)
                }
                is DefinitionResult.Loading -> {

                }
            }
        }

        viewModel.fetchDefinitions(word, scrabbleMode, word_api_url, word_api_key)
    }

    private fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)

        // The href holds the bare xref word rather than a web address, so a tap opens a new
        // DefinitionActivity for that word instead of a browser.
        val clickable: ClickableSpan = object : URLSpan(span.url) {
            override fun onClick(view: View) {
                val intent = Intent(this@DefinitionActivity, DefinitionActivity::class.java)
                intent.apply {
                    putExtra("word", url)
                    putExtra("scrabble_mode", false)
                }
                startActivity(intent)
            }
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.BLUE
                ds.isUnderlineText = true
            }
        }
        // Reusing the old span's range and flags makes the replacement cover exactly the same
        // text.
        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.removeSpan(span)
    }

    /**
     * For "see <xref>cat</xref>" the tag starts at 4 and its close at 13, so linkId is cat and the
     * next search starts at 13. replace swaps every identical tag in one step, and the loop ends
     * once no opening tag is found.
     */
    private fun makeLinkableDefinition(aText: String) : String {
        var searchIndex = 0
        var markerIndex = 0
        var text = aText
        do {
            markerIndex = text.indexOf("<xref>", searchIndex, false)
            val endTag = text.indexOf("</xref>", markerIndex, false)
            // An unclosed tag would otherwise be found again forever
            if (markerIndex != -1 && endTag == -1) break
            searchIndex = endTag
            if (markerIndex != -1 && endTag != -1) {
                val xTag = text.substring(markerIndex,endTag + "</xref>".length)
                val linkId = text.substring(markerIndex + "<xref>".length,endTag)
                text = text.replace(xTag,"<a href=\"$linkId\">$linkId</a>",false)
            }
        }while(markerIndex != -1)
        return text
    }

    /**
     * FROM_HTML_MODE_LEGACY turns <a> tags into URLSpans, which are all swapped for in-app links;
     * LinkMovementMethod lets those spans receive taps.
     */
    private fun setTextViewHTML(text: TextView?, html: String) {
        val sequence: CharSequence = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
        val strBuilder = SpannableStringBuilder(sequence)
        val urls = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
        for (span in urls) {
            makeLinkClickable(strBuilder, span)
        }
        text?.text = strBuilder
        text?.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.definition_activity)

        // Without a word extra nothing is fetched, and progressBar and txtDefinition stay null.
        if (intent.hasExtra("word")) {
            mWord = intent.getStringExtra("word") ?: ""
            mScrabbleMode = intent.getBooleanExtra("scrabble_mode", true)
            val title = findViewById<TextView>(R.id.definition_title)
            title.text = mWord.uppercase()
            progressBar = findViewById(R.id.progressBar)
            txtDefinition = findViewById(R.id.txtDefinition)

            loadDefinitionInBackground(mWord, mScrabbleMode)

            //Show Ad Banner
            val adContainer = findViewById<LinearLayout>(R.id.adMediumRect)
            // With no listener the ad area is hidden; with no adMediumRect view, no ad step runs
            // at all.
            if (adContainer == null) {
                Log.d("AdsHelper", "adMediumRect layout is null !")
            } else if (onDefinitionEvent == null) {
                Log.d("AdsHelper", "onDefinitionEvent is null")
                hideAd()
            } else {
                onDefinitionEvent?.onDefinitionAdLoad(adContainer)
            }
        }
    }

    override fun onPause() {
        // The listener hears of a pause before super runs, and of a resume after it.
        onDefinitionEvent?.onDefinitionAdPause(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        onDefinitionEvent?.onDefinitionAdResume(this)
    }

    override fun onStart() {
        super.onStart()
        onDefinitionEvent?.onDefinitionStart(mWord, mScrabbleMode)
    }

    override fun onStop() {
        super.onStop()
        onDefinitionEvent?.onDefinitionFinished(mWord, mScrabbleMode)
    }
}
