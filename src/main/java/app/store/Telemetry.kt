/*
 * Extension helpers that send errors to Firebase Crashlytics and events to Firebase Analytics.
 * Error helpers write to Logcat and record the exception as non-fatal, while event helpers attach
 * no parameters, one string pair, or a caller-built Bundle.
 */
package app.store

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.core.os.bundleOf
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

fun Exception.logError(logTag: String, s: String? = null) {
    Log.e(logTag, s, this)
    Firebase.crashlytics.recordException(this)
}

fun Exception.recordErrorWithKey(customKey: String, value: String) {
    // The key is set before recording so this exception's report carries it.
    Firebase.crashlytics.setCustomKey(customKey, value)
    Firebase.crashlytics.recordException(this)
}

fun Context.logExceptionDetails(e: Exception) {
    // Adds only a breadcrumb line to Crashlytics and records no exception.
    Firebase.crashlytics.log("${e::class.simpleName}: ${e.message}")
}

fun Context.logEvent(eventName: String) {
    Firebase.analytics.logEvent(eventName, null)
}

fun Context.logEventWithParam(eventName: String, key: String, value: String) {
    Firebase.analytics.logEvent(eventName, bundleOf(key to value))
}

fun Context.logEventWithBundle(eventName: String, params: Bundle) {
    Firebase.analytics.logEvent(eventName, params)
}

fun logAnalyticsEvent(eventName: String, key: String, value: String) {
    // Builds the one-pair bundle through the ktx builder instead of bundleOf.
    Firebase.analytics.logEvent(eventName) {
        param(key, value)
    }
}
