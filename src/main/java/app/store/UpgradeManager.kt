/*
 * Base class for purchase-based upgrades; subclasses implement starting, checking, restoring and
 * disposing purchases. The base class stores a purchase token in UpgradePrefs, which is built on
 * the default shared preferences. The state field holds the result, where 1 means purchased;
 * notifyVersionChecked sets it and passes it to the single listener. A stored token counts as a
 * purchase through checkSavedPurchase. Call setListener before any check that notifies, because a
 * notification sent with no listener is lost.
 */
package app.store

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import app.core.AppContext
import app.settings.AppSettings

abstract class UpgradeManager(context: Context, private val apiVersion: Int) {
    interface VersionListener {
        fun onVersionChecked(version: Int)
    }

    private val tag = "UpgradeManager"
    /**
     * Only the application context is kept, not the caller's context.
     */
    private val appContext: Context = context.applicationContext

    private val prefs: UpgradePrefs
    
    /**
     * There is only one listener; setListener replaces any earlier one.
     */
    private var listener: VersionListener? = null

    /**
     * Starts at 0; only subclasses and the methods here can change it.
     */
    var state: Int = 0
        protected set
    
    protected val context: Context
        get() = appContext

    protected var lastCheckMillis: Long = 0L
    protected var ready: Boolean = false

    // Secret handed to UpgradePrefs
    private fun buildSecret(): String {
        return secret1 + secret2 + secret3 + secret4
    }

    private val secret1 = "SECRET_PART_1"
    private val secret2 = "SECRET_PART_2"
    private val secret3 = "SECRET_PART_3"
    private val secret4 = "SECRET_PART_4"

    /**
     * Kotlin runs property initializers and init blocks in the order they are written, so the
     * secret fields above are set before buildSecret reads them; moving this block above them
     * would make it read nulls.
     */
    init {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val secret = buildSecret()
        prefs = UpgradePrefs(context, sp, secret)
    }
    
    abstract fun startPurchase()

    abstract fun dispose()

    abstract fun checkPurchases(): Boolean

    abstract fun restorePurchases()

    protected fun checkSavedPurchase(): Boolean {
        val savedPurchase = prefs.getString("purchaseToken", null)
        Log.w(tag, "Check saved purchase")
        // A missing or blank token returns false and leaves the state as it was.
        if (!savedPurchase.isNullOrBlank()) {
            AppSettings.of(AppContext.context).log("Found local saved purchase")
            state = 1
            // The listener is told only while ready is false.
            if (!ready) {
                notifyVersionChecked(1)
            } else {
                if (isPurchased) {
                    updateState()
                }
            }
            return true
        }
        return false
    }
    
    protected fun notifyVersionChecked(value: Int) {
        Log.d("IabUpgradeManager", "doVersionChecked")
        state = value
        listener?.onVersionChecked(state)
    }
    
    protected fun updateState() {
        state = state
    }
    
    val isPurchased: Boolean
        get() = state == 1
    
    protected fun hasSavedPurchase(): Boolean {
        // Unlike checkSavedPurchase, this also counts a blank token as saved.
        return prefs.getString("purchaseToken", null) != null
    }
    
    protected fun savePurchaseToken(purchaseToken: String) {
        // commit writes synchronously, so the token is stored when this returns.
        prefs.edit().putString("purchaseToken", purchaseToken).commit()
    }

    fun setListener(listener: VersionListener) {
        this.listener = listener
    }
    
    abstract fun recheckVersion(force: Boolean = false)

    /**
     * Does nothing when the paid package resource is blank; subclasses can override it.
     */
    open fun openPaidVersionIfNeeded(activity: Activity) {
        if (activity.appInfo().hasPaidVersion()) {
            activity.appInfo().openPaidVersion()
        }
    }

    companion object UpgradeManagerCompanion
}
