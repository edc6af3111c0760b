/*
 * Writes warnings under one tag; the message lambda runs on every call.
 */
package logging

import android.util.Log

object Logger {
    private const val TAG = "SupaCompose"

    fun warn(message: () -> String) {
        Log.w(TAG, message())
    }
}
