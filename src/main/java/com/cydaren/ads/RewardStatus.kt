/*
 * Three reward states: none, rewarded and expired.
 */
package com.cydaren.ads

enum class RewardStatus {
    NONE,
    REWARDED,
    EXPIRED
}
