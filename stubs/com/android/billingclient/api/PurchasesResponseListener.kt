// Stand-in for the Play Billing purchase query listener (not served by any registry).
package com.android.billingclient.api

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}
