package io.cloudx.sdk.internal.httpclient

/**
 * Session state for "DNS filtered" detection: attempt sequence numbers for init-host calls and the
 * [DnsFilteredReason] of the current mark, if any.
 *
 * A success on an attempt newer than the last recorded one decides the mark: over the pinned resolver it
 * sets or strengthens it, over a normally resolved connection it clears it. [reset] starts over.
 */
internal class DnsFilteredState {
    private var nextAttempt = 0L
    private var lastRecovery = 0L
    private var lastSuccess = 0L

    /** Written under the monitor, read without it. */
    @Volatile
    private var reason: DnsFilteredReason? = null

    /** Stamps a fresh attempt sequence number for an init-host call about to start. */
    @Synchronized
    fun beginAttempt(): Long {
        nextAttempt += 1
        return nextAttempt
    }

    /** The "DNS filtered" mark. */
    fun isFiltered(): Boolean = reason != null

    /** Why the current mark is set; non-null exactly when [isFiltered]. */
    fun reason(): DnsFilteredReason? = reason

    /**
     * A 2xx response on a normally resolved connection, recorded as a success that did not use the pinned
     * resolver: it clears the mark if the attempt is newer than the last recorded success.
     */
    fun recordRecovery(attempt: Long) {
        // The reason passed here is unused because usedPinnedResolver is false, which always
        // clears rather than sets.
        recordSuccess(attempt, false, DnsFilteredReason.ERROR)
    }

    /**
     * Successful init-host traffic. [usedPinnedResolver] is true when the call rode the resilient resolver's
     * fallback answers. A newer attempt sets the mark (the [DnsFilteredReason.strongest] of the two reasons)
     * when it used the pinned resolver and clears it otherwise. An older attempt can only strengthen an
     * existing mark.
     */
    @Synchronized
    fun recordSuccess(attempt: Long, usedPinnedResolver: Boolean, reason: DnsFilteredReason) {
        // Strictly greater, so a call that finishes late with an older stamp cannot undo a newer
        // outcome; attempt 5 after lastSuccess 7 falls through.
        if (attempt > lastSuccess) {
            lastSuccess = attempt
            // Remembered so an older pinned success cannot strengthen a mark a newer normal
            // success already cleared.
            if (!usedPinnedResolver) lastRecovery = attempt
            // Example: a pinned success on attempt 8 after lastSuccess 7 sets the mark; a normal
            // success on attempt 9 clears it.
            this.reason = if (usedPinnedResolver) reason.strongest(this.reason) else null
        } else if (usedPinnedResolver && attempt > lastRecovery) {
            // Not newer than the last success, but newer than the last recovery: strengthen, never set or clear.
            this.reason = this.reason?.let { reason.strongest(it) }
        }
    }

    /**
     * Clears the mark and moves past every stamped attempt, so no call started before the reset can change
     * the state afterwards.
     */
    @Synchronized
    fun reset() {
        // After reset, beginAttempt returns numbers above lastSuccess, so new calls count again
        // while older stamps are all at or below it.
        reason = null
        // Out of reach of any stamped attempt.
        lastSuccess = ++nextAttempt
        lastRecovery = lastSuccess
    }

    companion object {
        /** Process-wide instance. */
        val shared = DnsFilteredState()
    }
}
