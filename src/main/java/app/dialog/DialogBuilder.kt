package app.dialog

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog
import com.cydaren.ads.R

/**
 * A message dialog with up to two buttons; each button's action gets this builder.
 */
class DialogBuilder(activity: Activity) {
    private val dialog = MaterialDialog(activity)

    /** Gives the dialog the app's title and makes it answerable by its buttons only. */
    fun setup() {
        dialog.title(R.string.app_name)
        dialog.cancelable(false)
    }

    fun setMessage(resId: Int) {
        dialog.message(resId)
    }

    fun setMessage(text: CharSequence) {
        dialog.message(text = text)
    }

    fun setPositiveButton(resId: Int = 0, text: CharSequence? = null, onClick: (DialogBuilder) -> Unit) {
        dialog.positiveButton(resId.takeIf { it != 0 }, text) { onClick(this) }
    }

    fun setNegativeButton(resId: Int = 0, text: CharSequence? = null, onClick: (DialogBuilder) -> Unit) {
        dialog.negativeButton(resId.takeIf { it != 0 }, text) { onClick(this) }
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
