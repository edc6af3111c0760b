// Stand-in for the Play Billing purchase query parameters (not served by any registry): a
// product type.
package com.android.billingclient.api

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var productType: String? = null

        fun setProductType(productType: String): Builder = apply { this.productType = productType }

        fun build() = QueryPurchasesParams(checkNotNull(productType) { "setProductType was not called" })
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
