// Stand-in for a Play Billing purchase (not served by any registry): products, a token and a
// state.
package com.android.billingclient.api

class Purchase(
    val products: List<String>,
    val purchaseToken: String,
    val purchaseState: Int = PurchaseState.PURCHASED,
) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}
