/*
 * Turns a theme name into an AppCompat night mode and makes it the app default, skipping the call
 * when that mode is already set.
 */
package app.ui

import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate

fun applyTheme(theme: String) {
    val mode = when {
        theme == "dark" -> AppCompatDelegate.MODE_NIGHT_YES
        theme == "light" -> AppCompatDelegate.MODE_NIGHT_NO
        // Any other name follows the system on API 29 (Q) and up, and battery saver below that.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        else -> AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
    }
    if (AppCompatDelegate.getDefaultNightMode() != mode) {
        AppCompatDelegate.setDefaultNightMode(mode)
    }
    Log.d("Anagram", "Set theme $theme($mode)")
}
