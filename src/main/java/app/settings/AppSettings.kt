/*
 * One shared instance, built by the companion from the first context it gets, turns Firebase
 * Analytics and Crashlytics collection on or off together through isEnabled, and passes log lines
 * to Crashlytics.
 */
package app.settings

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import util.SingletonHolder

/**
 * Telemetry switches: whether analytics and crash reports are collected, and the crash log.
 */
class AppSettings private constructor(private val context: Context) {
    /**
     * Starts false in every new instance; reading it gives the last value set here, not what the
     * SDKs currently hold.
     */
    var isEnabled: Boolean = false
        set(value) {
            field = value
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(value)
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(value)
        }

    fun log(msg: String) {
        FirebaseCrashlytics.getInstance().log(msg)
    }

    companion object : SingletonHolder<AppSettings, Context>(::AppSettings) {
        fun of(context: Context): AppSettings = invoke(context.applicationContext)

        fun getCrashlytics(context: Context): FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
    }
}
