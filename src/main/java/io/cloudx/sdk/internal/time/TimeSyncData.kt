package io.cloudx.sdk.internal.time

/**
 * Snapshot of a single time synchronization point.
 */
internal data class TimeSyncData(
    val serverTimestampMillis: Long,
    val elapsedRealtimeAtSyncMillis: Long
)
