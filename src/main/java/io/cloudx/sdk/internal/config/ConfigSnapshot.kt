package io.cloudx.sdk.internal.config

/**
 * Immutable view of an applied config together with its revision, fetch time and source.
 */
internal data class ConfigSnapshot(
    val generation: Int,
    val revision: ConfigRevision?,
    val fetchedAtMs: Long,
    val config: Config,
    val source: ApplySource,
    /**
     * Monotonic elapsed-realtime timestamp (ms) of this snapshot; defaults to [fetchedAtMs].
     */
    val fetchedAtElapsedRealtimeMs: Long = fetchedAtMs,
)
