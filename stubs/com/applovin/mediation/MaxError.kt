// Stand-in for an AppLovin MAX error (not served by any registry): a code, a message and maybe a
// waterfall.
package com.applovin.mediation

class MaxError(val code: Int, val message: String, val waterfall: MaxAdWaterfallInfo? = null)
