/*
 * Under Robolectric, each test types letters into the free MainActivity, clicks search, taps a
 * word in the result list and builds DefinitionActivity from the intent that tap records, then
 * reads that screen's title, definition text and ad box. reset runs around every test and clears
 * the word API system properties, DefinitionActivity's static address, key and onDefinitionEvent
 * field, and the shared app state, so no setting leaks between tests. Failure cases point the
 * address at a closed local port or empty the key.
 */
package com.cydaren.scrabbleexpert

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.WordListAdapter
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.cydaren.ads.AppLovinNetwork
import com.cydaren.anagram.DefinitionActivity
import com.cydaren.scrabbleexpert.free.MainActivity
import com.cydaren.scrabbleexpert.french.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class DefinitionTest {
    /**
     * The one text shown both for an API error and for an address nothing answers on.
     */
    private val failed = "Load definition failed, API error"

    @Before
    @After
    fun reset() {
        System.clearProperty("word_api_url")
        System.clearProperty("word_api_key")
        DefinitionActivity.word_api_url = ""
        DefinitionActivity.word_api_key = ""
        // The static field is reached by reflection and set to null, so nothing an earlier test
        // put there carries over.
        DefinitionActivity::class.java.getDeclaredField("onDefinitionEvent").apply { isAccessible = true }.set(null, null)
        TestSupport.resetAppState()
    }

    private fun search(letters: String): MainActivity {
        val main = TestSupport.startMain().get()
        main.findViewById<TextView>(R.id.edSearch).text = letters
        val button = main.findViewById<View>(R.id.btnSearch)
        button.performClick()
        // Returns only once the search button is enabled and the status text is non-empty.
        TestSupport.waitFor("search") { button.isEnabled && main.findViewById<TextView>(R.id.statusText).text.isNotEmpty() }
        return main
    }

    /** Taps [word] in the result list and opens the definition screen it asks for, loaded. */
    private fun MainActivity.tap(word: String): DefinitionActivity {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter as WordListAdapter
        // single fails unless exactly one list position holds the word.
        val position = (0 until adapter.itemCount).single { adapter.getWordAt(it) == word }
        // A RecyclerView makes no view holders before layout, so it is measured and laid out by
        // hand at 1080 by 1920; otherwise findViewHolderForAdapterPosition returns null.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Under Robolectric the click only records the started intent; open builds the screen from
        // it.
        return open(shadowOf(this).nextStartedActivity)
    }

    private fun open(intent: Intent): DefinitionActivity {
        val screen = Robolectric.buildActivity(DefinitionActivity::class.java, intent).setup().get()
        // Any non-empty text ends the wait, so this serves definitions, the no-definition message
        // and the failure text alike.
        TestSupport.waitFor("definition") { screen.text().isNotEmpty() }
        return screen
    }

    private fun DefinitionActivity.text() = findViewById<TextView>(R.id.txtDefinition).text
    private fun DefinitionActivity.title() = findViewById<TextView>(R.id.definition_title).text.toString()
    private fun DefinitionActivity.adBox() = findViewById<LinearLayout>(R.id.adMediumRect)

    @Test
    fun tappedWordShowsNumberedDefinitionsWithTheDefinitionAd() {
        TestSupport.useWordApi()
        val screen = search("CIEL").tap("CIEL")

        assertEquals("CIEL", screen.title())
        val text = screen.text() as Spanned
        assertTrue(text.startsWith("1. nom masculin Espace au-dessus de nos têtes"))
        assertTrue(text.contains("\n\n2. nom masculin Aspect de cet espace"))
        val bold = text.getSpans(0, text.length, StyleSpan::class.java)
        // Only the part-of-speech labels are bold, one StyleSpan per definition.
        assertEquals(listOf("nom masculin", "nom masculin"), bold.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        assertTrue(screen.adBox().isShown)
        // The visible box is the container the "Definition" ad unit was given.
        assertEquals(screen.adBox(), AppLovinNetwork.adUnits["Definition"]!!.container)
    }

    @Test
    fun afterAnUpgradeTheDefinitionAdIsHidden() {
        // The "upgrade_pro" purchase is in place before the main screen starts, so the app's first
        // purchase query already finds it.
        BillingClient.standInPurchases.add(Purchase(listOf("upgrade_pro"), "token"))
        TestSupport.useWordApi()
        val screen = search("CIEL").tap("CIEL")

        assertFalse(screen.adBox().isShown)
        // Hidden is not enough: the box must hold no ad view either.
        assertEquals(0, screen.adBox().childCount)
    }

    @Test
    fun supabaseApiServesTheDefinitions() {
        TestSupport.useWordApi(supabase = true)
        val screen = search("CIEL").tap("LICE")

        assertEquals("LICE", screen.title())
        assertTrue(screen.text().contains("\n\n3. nom féminin Fils tendus d'un métier à tisser"))
    }

    @Test
    fun wordUnknownToTheApiShowsNoDefinition() {
        TestSupport.useWordApi()
        val main = search("CIEL")

        // LIE, also listed for CIEL, has no entry in the API, so the no-definition message shows.
        assertEquals(main.getString(R.string.msg_no_definition_found), main.tap("LIE").text().toString())
    }

    @Test
    fun failingOrUnreachableApiShowsTheFailure() {
        TestSupport.useWordApi()
        val main = search("CIEL")
        // The key is emptied after the search, so the definition request made on the tap fails.
        System.setProperty("word_api_key", "")
        assertEquals(failed, main.tap("CIEL").text().toString())

        // Binding port 0 and closing the socket at once yields a local port nothing listens on, so
        // the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("word_api_url", "http://localhost:$closedPort/v4/word.json/{word}/definitions")
        assertEquals(failed, main.tap("CIEL").text().toString())
    }

    @Test
    fun recreatedScreenAsksTheApiAddressGivenNow() {
        val closedPort = ServerSocket(0).use { it.localPort }
        DefinitionActivity.word_api_url = "http://localhost:$closedPort/v4/word.json/{word}/definitions"
        DefinitionActivity.word_api_key = "test-key"
        val intent = Intent(RuntimeEnvironment.getApplication(), DefinitionActivity::class.java).putExtra("word", "CIEL")
        val controller = Robolectric.buildActivity(DefinitionActivity::class.java, intent).setup()
        // The first screen loads from the closed port and must show the failure text.
        TestSupport.waitFor("failure") { controller.get().text().toString() == failed }

        TestSupport.useWordApi()
        // Copies the address useWordApi set as a system property into the static field; recreate
        // then builds a new screen that must load from it.
        DefinitionActivity.word_api_url = System.getProperty("word_api_url")!!
        controller.recreate()
        TestSupport.waitFor("definition") { controller.get().text().startsWith("1. nom masculin") }
    }

    @Test
    fun linkedWordOpensItsOwnDefinition() {
        TestSupport.useWordApi()
        val screen = search("CIEL").tap("CIEL")
        val text = screen.text() as Spanned
        // CIEL's text holds exactly one link, clicked as if from the definition view.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(screen.findViewById(R.id.txtDefinition))

        val intent = shadowOf(screen).nextStartedActivity
        // The default true makes a missing extra fail, so the linked screen must be asked for with
        // scrabble_mode false.
        assertFalse(intent.getBooleanExtra("scrabble_mode", true))
        val linked = open(intent)
        assertEquals("NUAGE", linked.title())
        assertTrue(linked.text().startsWith("1. nom masculin Amas de fines gouttes"))
    }
}
