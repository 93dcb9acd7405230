/*
 * Fixes a bid's expiry once, as receipt time plus TTL capped at Long.MAX_VALUE, then checks the
 * live clock on each call; bidDeadline uses the current clock when the receipt time is null.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.time.Duration

/**
 * Per-bid TTL deadline anchored at [elapsedRealtime].
 *
 * Captures the deadline and a [timeProvider] handle once; subsequent calls
 * to [isExpired] / [remainingMs] consult `timeProvider.elapsedRealtime()`.
 */
internal class BidDeadline(
    elapsedRealtime: Long,
    ttl: Duration,
    private val timeProvider: TimeProviderService,
) {

    private val deadlineMs: Long =
        elapsedRealtime.saturatingAdd(ttl.inWholeMilliseconds)

    fun isExpired(): Boolean =
        timeProvider.elapsedRealtime() >= deadlineMs

    /**
     * Once the deadline passes this returns 0, never a negative number.
     */
    fun remainingMs(): Long =
        (deadlineMs - timeProvider.elapsedRealtime()).coerceAtLeast(0L)

    private fun Long.saturatingAdd(other: Long): Long {
        val sum = this + other
        // The sum overflowed only if both operands share a sign that the sum lacks; for example,
        // Long.MAX_VALUE plus 1 wraps negative and is clamped to Long.MAX_VALUE.
        val overflowed = ((this xor sum) and (other xor sum)) < 0L
        return if (overflowed) Long.MAX_VALUE else sum
    }
}

internal fun bidDeadline(
    bidReceivedAtElapsedRealtime: Long?,
    ttl: Duration,
    timeProvider: TimeProviderService,
): BidDeadline =
    BidDeadline(
        elapsedRealtime = bidReceivedAtElapsedRealtime ?: timeProvider.elapsedRealtime(),
        ttl = ttl,
        timeProvider = timeProvider,
    )
