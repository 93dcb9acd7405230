package io.cloudx.sdk.internal.common.service

import android.os.Process
import android.os.SystemClock

/**
 * Time since process start, based on [SystemClock.uptimeMillis]. Returns 0 when the time can't be read.
 */
internal object AppUptime {

    /**
     * Read once per process and cached; a failed read leaves the baseline at 0, so millis() then
     * counts from boot instead of from process start.
     */
    private val baselineUptimeMs: Long by lazy {
        runCatching { Process.getStartUptimeMillis() }.getOrDefault(0L)
    }

    private val baselineElapsedMs: Long by lazy {
        runCatching { Process.getStartElapsedRealtime() }.getOrDefault(0L)
    }

    /**
     * Clamped at 0 so a baseline later than the current clock never yields a negative duration.
     */
    fun millis(): Long = runCatching {
        (SystemClock.uptimeMillis() - baselineUptimeMs).coerceAtLeast(0L)
    }.getOrDefault(0L)

    /** Time since process start, based on [SystemClock.elapsedRealtime]. Unlike [millis], this also counts
     * time spent in deep sleep. */
    fun wallMillis(): Long = runCatching {
        (SystemClock.elapsedRealtime() - baselineElapsedMs).coerceAtLeast(0L)
    }.getOrDefault(0L)
}
