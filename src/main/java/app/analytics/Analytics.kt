/*
 * Sends a named event, with optional parameters, to Firebase Analytics through the instance
 * fetched for the held context on every call.
 */
package app.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class Analytics private constructor(private val context: Context) {
    fun logEvent(name: String, params: Bundle?) {
        FirebaseAnalytics.getInstance(context).logEvent(name, params)
    }

    companion object {
        fun of(context: Context) = Analytics(context)
    }
}
