package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.common.service.TimeProviderService

/**
 * Touch-attribution helper for the Android renderer. Records whether a
 * renderer surface has seen at least one touch since the last [reset],
 * plus the uptime-ms timestamp of the most recent touch.
 */
internal class RendererTouchTracker(
    private val timeProvider: TimeProviderService = TimeProviderService()
) {
    /**
     * Kept separate from the timestamp so a touch recorded at uptime 0 still counts as touched.
     */
    private var touched: Boolean = false

    private var lastTouchAtMs: Long = 0L

    /** Whether the surface has been touched since the last [reset]. */
    fun wasTouched(): Boolean = touched

    /**
     * Uptime-ms timestamp of the most recent touch, or `0` when no
     * touch has been recorded since the last [reset].
     */
    fun lastTouchAtMs(): Long = lastTouchAtMs

    /** Ms since the last touch, or `null` when no touch has been recorded. */
    fun millisSinceLastTouch(): Long? {
        // A touch recorded at 0 or a negative time is treated as no touch here even though
        // wasTouched is true.
        if (lastTouchAtMs <= 0L) return null
        // Clamped to 0 so a timestamp later than now, possible via recordTouch(nowMs), never
        // yields a negative gap.
        return (timeProvider.uptimeMillis() - lastTouchAtMs).coerceAtLeast(0L)
    }

    /** Records a touch at the current uptime ms of the time provider. */
    fun recordTouch() {
        recordTouch(timeProvider.uptimeMillis())
    }

    /** Records a touch at [nowMs]. */
    fun recordTouch(nowMs: Long) {
        touched = true
        lastTouchAtMs = nowMs
    }

    /** Resets the tracker to its initial, untouched state. */
    fun reset() {
        touched = false
        lastTouchAtMs = 0L
    }
}
