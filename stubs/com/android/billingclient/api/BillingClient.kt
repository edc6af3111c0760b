// Stand-in for the Play Billing client (not served by any registry): an offline store that
// answers on the main looper and holds only the purchases a test puts in standInPurchases.
package com.android.billingclient.api

import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor() {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun enablePendingPurchases(): Builder = this

        // No purchase flow runs offline, so the listener is never called; it must still be set.
        fun build(): BillingClient {
            checkNotNull(listener) { "setListener was not called" }
            return BillingClient()
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var connected = false

    @Volatile
    private var ended = false

    val isReady: Boolean
        get() = connected && !ended

    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post {
            val result = if (ended) {
                BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
            } else {
                connected = true
                BillingResult(BillingResponseCode.OK)
            }
            listener.onBillingSetupFinished(result)
        }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        mainHandler.post {
            if (isReady) {
                val purchases = if (params.productType == ProductType.INAPP) {
                    synchronized(standInPurchases) { standInPurchases.toList() }
                } else {
                    emptyList()
                }
                listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), purchases)
            } else {
                listener.onQueryPurchasesResponse(
                    BillingResult(BillingResponseCode.SERVICE_DISCONNECTED),
                    emptyList()
                )
            }
        }
    }

    fun endConnection() {
        ended = true
        connected = false
    }

    companion object {
        // Stand-in only: the store's in-app purchases, empty unless a test adds to it.
        val standInPurchases: MutableList<Purchase> = mutableListOf()

        @JvmStatic
        fun newBuilder(@Suppress("UNUSED_PARAMETER") context: Context) = Builder()
    }
}
