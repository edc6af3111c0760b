/*
 * Returns a new Handler on the main thread's looper for each call.
 */
package app.store

import android.os.Handler
import android.os.Looper

object MainHandler {
    fun get() = Handler(Looper.getMainLooper())
}
