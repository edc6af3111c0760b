package app.core

import android.content.Context

/**
 * The application context, set by MainApplication before anything else uses it.
 */
object AppContext {
    lateinit var context: Context
}
