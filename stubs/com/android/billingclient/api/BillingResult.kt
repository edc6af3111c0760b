// Stand-in for the Play Billing result (not served by any registry): a response code.
package com.android.billingclient.api

class BillingResult(val responseCode: Int)
