package io.cloudx.sdk.internal.initialization

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Wait-for-next-attempt mechanism for a retry loop: a failure counter that walks a delay ladder, and
 * fast-retry [RetryTriggers] that can cut the wait short via [retryNow].
 */
internal class RetryBackoff(
    private val triggers: RetryTriggers,
    /** failureCount -> delay ms. */
    private val delayForFailure: (Int) -> Long = { InitRetrySchedule.delayMs(it) },
) {

    private var failures = 0

    // Conflated: pending wake signals collapse into one.
    private val signal = Channel<Unit>(Channel.CONFLATED)

    /**
     * Wait for the next attempt. Starts the fast-retry [triggers] and returns as soon as a signal arrives,
     * otherwise after the larger of the failure-ladder delay and [retryAfterMs] (capped at 5 minutes).
     * If the delay elapsed and the triggers don't allow a timed retry, waits for a signal instead.
     * A signalled wake resets [failures]; a timed one increments it.
     */
    suspend fun awaitNextAttempt(retryAfterMs: Long = 0L) {
        triggers.start { retryNow() }
        // With failures 0 and retryAfterMs 900000, the wait is max(ladder delay, 300000) ms.
        val delayMs = maxOf(delayForFailure(failures), retryAfterMs.coerceAtMost(300_000L))
        // A signal already queued before this call ends the wait at once, since the conflated
        // channel keeps one pending wake.
        var triggered = withTimeoutOrNull(delayMs) { signal.receive() } != null
        // When the triggers forbid timed retries, the wait only ends on a signal, which then
        // counts as triggered and resets the ladder.
        if (!triggered && !triggers.allowsTimedRetry()) {
            signal.receive()
            triggered = true
        }
        failures = if (triggered) 0 else failures + 1
    }

    /** Wake the [awaitNextAttempt] wait now. A no-op once closed. */
    fun retryNow() {
        // trySend never suspends and fails silently on a closed channel, so it is callable from
        // any trigger callback.
        signal.trySend(Unit)
    }

    /** Stop the triggers and close the wake channel. */
    fun stop() {
        triggers.stop()
        signal.close()
    }
}
