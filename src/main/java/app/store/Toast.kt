/*
 * Shows the given text as a short toast from any Context.
 */
package app.store

import android.content.Context
import android.widget.Toast

fun Context.showToast(msg: CharSequence) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
