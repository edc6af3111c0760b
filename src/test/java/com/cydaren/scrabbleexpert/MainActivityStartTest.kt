/*
 * On a first start with nothing preset by the test, the application must be MainApplication and
 * the main screen must show the free title, 15 search types and 10 length choices: Any length plus
 * 2 to 10 letters, 1 + 9 = 10. The word list chooser must open, and pressing back must leave it
 * showing, so a list has to be picked.
 */
package com.cydaren.scrabbleexpert

import android.widget.Spinner
import com.afollestad.materialdialogs.MaterialDialog
import com.cydaren.scrabbleexpert.free.MainActivity
import com.cydaren.scrabbleexpert.french.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun firstStartShowsTheMainScreenAndTheWordListChooser() {
        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idle()

        assertEquals("Word Expert French", activity.supportActionBar!!.title)
        val types = activity.findViewById<Spinner>(R.id.spnSearchType).adapter
        assertEquals(15, types.count)
        val sizes = activity.findViewById<Spinner>(R.id.spnSearchSize).adapter
        assertEquals(listOf("Any length") + (2..10).map { "$it letters" }, (0 until sizes.count).map { sizes.getItem(it) })

        val chooser = TestSupport.shownDialogs().filterIsInstance<MaterialDialog>()
            .single { "Select word list" in TestSupport.visibleTexts(it.window!!.decorView) }
        chooser.onBackPressed()
        assertTrue(chooser.isShowing)
    }
}
