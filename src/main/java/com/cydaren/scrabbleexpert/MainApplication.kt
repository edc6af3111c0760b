/*
 * Installs MultiDex as soon as the base context is attached, then on create stores the application
 * in AppContext and turns on AppSettings for that context.
 */
package com.cydaren.scrabbleexpert

import android.content.Context
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import app.core.AppContext
import app.settings.AppSettings

class MainApplication: MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        AppContext.context = this
        AppSettings.of(AppContext.context).isEnabled = true
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
