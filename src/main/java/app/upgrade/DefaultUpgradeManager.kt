/*
 * Every query, whether from startPurchase, restorePurchases or a due recheck, and every purchase
 * update the billing client pushes, ends in onPurchases. There the answer time and whether the
 * store replied OK are recorded, a purchased item with the upgrade SKU is sought, and a
 * notification is decided against ready and isPurchased before ready is set. The billing
 * connection stays open until dispose ends it.
 */
package app.upgrade

import android.app.Activity
import android.util.Log
import app.store.UpgradeManager
import app.store.appInfo
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import common.App

/**
 * Asks the store for the upgrade purchase: bought gives version 1, else a saved purchase token
 * does, else version 0. The listener hears the first answer and every change after it.
 */
class DefaultUpgradeManager(activity: Activity, apiVersion: Int) : UpgradeManager(activity, apiVersion) {
    private val tag = "DefaultUpgradeManager"
    private val sku = activity.appInfo().upgradeSku
    /**
     * Goes back to false after any non-OK reply, which makes checkPurchases false.
     */
    private var storeAnswered = false

    private val billingClient = BillingClient.newBuilder(context)
        .setListener { result, purchases -> onPurchases(result, purchases.orEmpty()) }
        .enablePendingPurchases()
        .build()

    override fun startPurchase() {
        queryPurchases()
    }

    override fun restorePurchases() {
        queryPurchases()
    }

    override fun recheckVersion(force: Boolean) {
        // Queries when forced, or when more than an hour has passed since the last answer of any
        // result code.
        if (force || System.currentTimeMillis() - lastCheckMillis > RECHECK_MILLIS) queryPurchases()
    }

    /** True while the store answers and nothing is bought. */
    override fun checkPurchases(): Boolean = storeAnswered && !isPurchased

    override fun dispose() {
        billingClient.endConnection()
    }

    private fun queryPurchases() {
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        // A ready client is queried at once; otherwise the query waits for the connection's setup
        // callback.
        if (billingClient.isReady) {
            billingClient.queryPurchasesAsync(params, ::onPurchases)
            return
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(params, ::onPurchases)
                } else {
                    // A failed setup still reaches onPurchases, as an empty list with the failing
                    // code.
                    onPurchases(result, emptyList())
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.w(tag, "Billing service disconnected")
            }
        })
    }

    private fun onPurchases(result: BillingResult, purchases: List<Purchase>) {
        Log.d(tag, "Purchases: ${result.responseCode} ${purchases.size}")
        lastCheckMillis = System.currentTimeMillis()
        storeAnswered = result.responseCode == BillingClient.BillingResponseCode.OK
        // A pending purchase of the SKU does not count.
        val purchase = purchases.firstOrNull {
            sku in it.products && it.purchaseState == Purchase.PurchaseState.PURCHASED
        }
        if (purchase != null) {
            savePurchaseToken(purchase.purchaseToken)
            // Notifies 1 only when ready or isPurchased is false, so a repeated purchased answer
            // sends nothing.
            if (!ready || !isPurchased) notifyVersionChecked(1)
        } else if (!checkSavedPurchase() && (!ready || isPurchased)) {
            notifyVersionChecked(0)
        }
        App.versionType = state
        ready = true
    }

    companion object {
        /**
         * 60 × 60 × 1000 = 3,600,000 ms, one hour.
         */
        private const val RECHECK_MILLIS = 60 * 60 * 1000L
    }
}
