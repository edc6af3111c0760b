// Stand-in for an AppLovin MAX reward (not served by any registry): amount 0 and label "" stand
// for an unset reward.
package com.applovin.mediation

class MaxReward(val amount: Int, val label: String)
