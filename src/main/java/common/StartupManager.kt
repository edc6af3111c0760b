/*
 * Counts launches in the default preferences and, on every tenth, shows a dialog whose positive
 * button opens the store page and whose negative button only closes it.
 */
package common

import android.app.Activity
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.store.appInfo
import com.afollestad.materialdialogs.MaterialDialog
import com.cydaren.scrabbleexpert.french.R

object StartupManager {
    private const val KEY_LAUNCH_COUNT = "LaunchCount"
    private const val RATE_EVERY = 10

    /** Counts the launches; every tenth one offers to rate the app in its store. */
    fun onStartup(activity: Activity) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val count = prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1
        prefs.edit { putInt(KEY_LAUNCH_COUNT, count) }
        // Counts 10, 20 and 30 show the dialog; 9 or 11 do not.
        if (count % RATE_EVERY == 0) {
            MaterialDialog(activity).show {
                message(R.string.msg_rate_app)
                positiveButton(R.string.btn_rate) { activity.appInfo().openStorePage() }
                negativeButton(R.string.btn_later)
            }
        }
    }
}
