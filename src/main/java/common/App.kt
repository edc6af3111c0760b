package common

import android.content.Context
import app.store.appInfo

/**
 * The edition the app runs as: [versionType] is 1 once the upgrade check found the Pro purchase.
 */
class App(private val context: Context) {
    val versionType: Int
        get() = Companion.versionType

    val isFreeVersion: Boolean
        get() = versionType != 1

    fun purchasePro() {
        context.appInfo().openPaidVersion()
    }

    companion object {
        /** Set by the upgrade check only. */
        var versionType = 0
    }
}

val Context.app: App
    get() = App(this)
