/*
 * Hosts the settings screen and applies language and theme changes as soon as the user edits them.
 * The activity adds a SettingsFragment only on first creation; after recreation the fragment
 * manager restores it. The fragment loads its preferences from R.xml.settings. It listens to
 * shared preference changes only while resumed, registering in onResume and unregistering in
 * onPause. Any change sets the activity result to OK, and the Language and Theme values are turned
 * into AppCompatDelegate calls.
 */
package com.cydaren.scrabbleexpert

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.cydaren.scrabbleexpert.french.R

class SettingsActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Skipped on recreation, when the fragment manager has already restored the fragment, so
        // its state is kept.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()
        }
    }

    class SettingsFragment: PreferenceFragmentCompat(),
            SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Pairs with the registration in onResume, so changes are handled only while this screen
         * is in front.
         */
        override fun onPause() {
            super.onPause()
            val prefs = preferenceManager.sharedPreferences
            prefs?.unregisterOnSharedPreferenceChangeListener(this)
        }

        override fun onResume() {
            super.onResume()
            val prefs = preferenceManager.sharedPreferences
            prefs?.registerOnSharedPreferenceChangeListener(this)
        }

        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
            // Every change, including keys not matched below, marks the result OK.
            activity?.setResult(Activity.RESULT_OK)
            // A null key becomes the empty string and so matches no branch.
            when (key ?: "") {
                "Language" -> {
                    val language = sharedPreferences.getString("Language", "en")
                    // forLanguageTags parses a comma-separated tag list; for example "fr" gives a
                    // one-locale list, which setApplicationLocales applies to the whole app.
                    val lang = LocaleListCompat.forLanguageTags(language)
                    AppCompatDelegate.setApplicationLocales(lang)
                }
                "Theme" -> {
                    // Any value other than light or dark, including the auto default, goes to the
                    // else branch.
                    when (sharedPreferences.getString("Theme", "auto")) {
                        "light" -> {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                        }
                        "dark" -> {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                        }
                        else -> {
                            // Following the system setting is used from Android 10 (Q) on; older
                            // versions follow battery saver instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                AppCompatDelegate.setDefaultNightMode(
                                    AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                                )
                            } else {
                                AppCompatDelegate.setDefaultNightMode(
                                    AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
                                )
                            }
                        }
                    }
                }
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Hides the lines between preferences by making them transparent and zero high.
            setDivider(ColorDrawable(Color.TRANSPARENT))
            setDividerHeight(0)
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.settings)

            // Only the Theme list logs its changes. Because the listener returns true, the new
            // value is stored, which then reaches onSharedPreferenceChanged.
            findPreference<ListPreference>("Theme")?.setOnPreferenceChangeListener { preference, value ->
                logPreferenceChange(preference, value)
            }
        }

        /**
         * Always returns true, so the change is never vetoed.
         */
        private fun logPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            val key = preference.key
            Log.d("Settings", "onPreferenceChange: key= $key, value= $newValue")
            return true
        }
    }
}
