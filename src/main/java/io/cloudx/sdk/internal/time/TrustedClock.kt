package io.cloudx.sdk.internal.time

import io.cloudx.sdk.internal.common.service.TimeProviderService

/**
 * A clock abstraction that provides a trusted system date/time that cannot be tampered
 * by the system clock settings (e.g., manual changes, timezone changes).
 * 
 * Usage:
 * 1. Create an instance.
 * 2. Call `sync()` with the current server timestamp.
 * 3. Call `now()` to get the current calculated time.
 */
internal class TrustedClock(
    private val timeProvider: TimeProviderService = TimeProviderService()
) {
    
    /**
     * Volatile so a sync on one thread is seen by now() on another; the snapshot is replaced
     * whole, never mutated.
     */
    @Volatile
    private var syncData: TimeSyncData? = null

    /**
     * Returns the current trusted time in milliseconds (UNIX timestamp).
     * 
     * Calculation: `serverTimestamp + (currentElapsedRealtime - elapsedRealtimeAtSync)`
     * 
     * Returns `null` if the clock has not been synced (i.e. [sync] has not been called).
     * 
     * Time Complexity: O(1)
     */
    fun now(): Long? {
        // Reads the snapshot once so both fields come from the same sync point.
        val data = syncData ?: return null
        val currentElapsed = timeProvider.elapsedRealtime()
        // Elapsed realtime is monotonic and unaffected by wall-clock changes, so delta is never
        // negative within one boot. Example: synced at server 1,000,000 with elapsed 5,000;
        // elapsed now 8,000 gives 1,003,000.
        val delta = currentElapsed - data.elapsedRealtimeAtSyncMillis
        return data.serverTimestampMillis + delta
    }

    /**
     * Updates the internal state with a new sync point.
     * 
     * @param serverTimestampMillis The trusted system time in milliseconds from a reliable source.
     */
    fun sync(serverTimestampMillis: Long) {
        // Elapsed is read at call time, so any delay between receiving the server timestamp and
        // calling sync makes now() run behind by that delay.
        val currentElapsed = timeProvider.elapsedRealtime()
        syncData = TimeSyncData(
            serverTimestampMillis = serverTimestampMillis,
            elapsedRealtimeAtSyncMillis = currentElapsed
        )
    }

}
