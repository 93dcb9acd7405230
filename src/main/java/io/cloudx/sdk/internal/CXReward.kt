/*
 * Immutable reward value with an amount and a label; the companion holds default values for both.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXReward

internal data class CXReward(
    override val amount: Int,
    override val label: String
) : CloudXReward {
    companion object {
        const val DEFAULT_AMOUNT = 0
        const val DEFAULT_LABEL = ""
    }
}
