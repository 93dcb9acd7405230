package io.cloudx.sdk

/** The reward a rewarded ad grants: an [amount] of [label]. */
interface CloudXReward {
    /**
     * Count of [label] units granted, e.g. amount 10 with label "coins".
     */
    val amount: Int
    val label: String
}
