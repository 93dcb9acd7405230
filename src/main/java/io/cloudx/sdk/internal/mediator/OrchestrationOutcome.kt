/*
 * Collects the outcome of one orchestration: a post-bid flag, a bid outcome collector, and attempt
 * counters kept under one lock so `summary` returns a consistent snapshot.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.telemetry.BidOutcomeCollector

/**
 * Thread-safe sink of bid/orchestration outcomes.
 */
internal class OrchestrationOutcome {
    /**
     * Null until something sets it.
     */
    @Volatile var postBidAttempted: Boolean? = null
    val bidOutcomes = BidOutcomeCollector()
    private val lock = Any()
    private var attempts = 0
    private var loads = 0
    private var loadPriceSum = 0.0

    fun recordAttempt(loaded: Boolean, priceUsd: Double?) {
        synchronized(lock) {
            attempts += 1
            if (loaded) {
                loads += 1
                // Only loaded attempts with a finite, non-negative price add to the sum; for
                // example, calls with (true, 1.5), (true, NaN) and (false, 2.0) give Summary(3, 2,
                // 1.5).
                priceUsd?.takeIf { it.isFinite() && it >= 0.0 }?.let { loadPriceSum += it }
            }
        }
    }

    fun summary(): Summary = synchronized(lock) {
        Summary(attempts, loads, loadPriceSum)
    }

    data class Summary(val attemptCount: Int, val attemptLoadCount: Int, val attemptLoadPriceSum: Double)
}
