@file:JvmName("PreloadDepositDecisionKt")

package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.internal.ads.coordinator.FillTtl

/**
 * Decides from the bid's remaining TTL whether a preloaded fill is deposited:
 * a known remainder of zero or less means the fill is already expired.
 */
fun preloadDepositDecision(remainingBidTtlMs: Long?): PreloadDepositDecision {
    // Only a known remainder can mark the fill expired. Null, meaning unknown, is left to FillTtl.
    // For example, 0 or -5 gives Expired, and 30000 gives a deposit.
    if (remainingBidTtlMs != null && remainingBidTtlMs <= 0L) {
        return PreloadDepositDecision.Expired
    }
    // Reached only when the remainder is null or positive.
    val ttl = FillTtl.of(remainingBidTtlMs)
    return PreloadDepositDecision.Deposit(ttl.ttlMs, ttl.bidDeadlineBinding)
}
