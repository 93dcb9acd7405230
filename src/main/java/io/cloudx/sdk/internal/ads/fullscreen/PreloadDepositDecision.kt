/*
 * Result of preloadDepositDecision: deposit with TTL and binding flag, or already expired.
 */
package io.cloudx.sdk.internal.ads.fullscreen

sealed interface PreloadDepositDecision {
    data class Deposit(val ttlMs: Long, val bidDeadlineBinding: Boolean) : PreloadDepositDecision
    data object Expired : PreloadDepositDecision
}
