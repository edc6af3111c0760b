// Stand-in for the Play Billing result (not served by any registry): a response code and a
// debug message.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String = "") {
    override fun toString() = "BillingResult($responseCode: $debugMessage)"
}
