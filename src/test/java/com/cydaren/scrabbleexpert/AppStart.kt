package com.cydaren.scrabbleexpert

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: launches the app as Android does (manifest, MainApplication, the launcher activity)
 * with the word API stand-in running, and prints the texts its screen shows.
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        TestSupport.useWordApi()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        TestSupport.idle()
        println("== ${app.javaClass.simpleName} started ${launcher.name}")
        TestSupport.visibleTexts(activity).forEach { println("  $it") }
        TestSupport.shownDialogs().forEach { dialog ->
            println("== dialog")
            TestSupport.visibleTexts(dialog.window!!.decorView).forEach { println("  $it") }
        }
        println("== word API stand-in on ${System.getProperty("word_api_url")}")
    }
}
