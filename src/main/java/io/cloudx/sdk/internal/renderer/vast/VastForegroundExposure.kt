package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.common.service.TimeProviderService

/** Accumulates foreground exposure time across active intervals, measured with the
 * uptime clock; `elapsedMs` includes the currently open interval. */
internal class VastForegroundExposure(private val clock: TimeProviderService) {
    /** True once [setActive] has switched to active, even if [elapsedMs] is still 0.
     * [reset] clears it. */
    var observed: Boolean = false
        private set

    private var accumulatedMs: Long = 0
    private var startedAt: Long? = null

    val elapsedMs: Long
        get() {
            // A negative difference is clamped to 0, so an open interval never subtracts from the
            // total.
            val current = startedAt?.let { (clock.uptimeMillis() - it).coerceAtLeast(0) } ?: 0L
            return accumulatedMs + current
        }

    /** Clears the accumulated time, the open interval and [observed]. */
    fun reset() {
        accumulatedMs = 0
        startedAt = null
        observed = false
    }

    /** Idempotent: does nothing when the state is unchanged. */
    fun setActive(active: Boolean) {
        // Active state is encoded only by startedAt being non-null; repeated calls with the same
        // value keep the open interval's start time.
        if (active == (startedAt != null)) return
        if (active) {
            observed = true
            startedAt = clock.uptimeMillis()
        } else {
            // Folds the open interval into the total, e.g. 300 ms accumulated plus 200 ms open
            // gives 500.
            accumulatedMs = elapsedMs
            startedAt = null
        }
    }
}
