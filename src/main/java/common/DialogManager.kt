/*
 * Builds, without showing them, the about and startup dialogs for an activity, reading default
 * preferences and the app's versionName once when created. hasStartupDialog compares the stored
 * version with the current one, and startupDialog stores the current version before building, so
 * calling it marks the dialog as seen even if the caller never shows it.
 */
package common

import android.app.Activity
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.store.appInfo
import com.afollestad.materialdialogs.MaterialDialog
import com.cydaren.scrabbleexpert.french.R

class DialogManager private constructor(private val activity: Activity) {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
    /**
     * A missing package info or versionName gives "", the same as the preference default, so
     * hasStartupDialog then returns false.
     */
    private val versionName = activity.appInfo().packageInfo?.versionName ?: ""

    /** The app's name and version, and a button to send feedback. */
    fun aboutDialog(): MaterialDialog = MaterialDialog(activity).apply {
        title(R.string.dlg_title_about)
        message(text = activity.getString(R.string.app_name) + "\n" + activity.getString(R.string.about_version, versionName))
        positiveButton(R.string.btn_ok)
        negativeButton(R.string.btn_feedback) { activity.appInfo().sendFeedbackMail() }
    }

    /** The startup dialog shows once per installed version. */
    fun hasStartupDialog(): Boolean = prefs.getString(KEY_STARTUP_VERSION, "") != versionName

    fun startupDialog(): MaterialDialog {
        prefs.edit { putString(KEY_STARTUP_VERSION, versionName) }
        return MaterialDialog(activity).apply {
            title(R.string.dlg_title_startup)
            message(R.string.msg_startup)
            positiveButton(R.string.btn_ok)
        }
    }

    companion object {
        private const val KEY_STARTUP_VERSION = "StartupDialogVersion"

        fun getInstance(activity: Activity) = DialogManager(activity)
    }
}
