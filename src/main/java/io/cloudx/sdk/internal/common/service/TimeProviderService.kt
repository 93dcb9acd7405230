package io.cloudx.sdk.internal.common.service

import android.os.SystemClock

/** The clocks the SDK reads: wall time, uptime and elapsed realtime, in milliseconds. */
internal interface TimeProviderService {
    fun currentTime(): Long
    fun uptimeMillis(): Long
    fun elapsedRealtime(): Long
}

internal fun TimeProviderService(): TimeProviderService = SystemTimeProviderService

private object SystemTimeProviderService : TimeProviderService {
    override fun currentTime(): Long = System.currentTimeMillis()
    override fun uptimeMillis(): Long = SystemClock.uptimeMillis()
    override fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
}
