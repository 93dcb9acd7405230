package io.cloudx.sdk.internal.tracker

/**
 * Stored record of a bidder-side load failure.
 */
internal data class BidderLoadFailureRecord(
    val occurredAtUptimeMs: Long,
    val stage: String,
    val latencyMs: Long,
    val errorCode: Int,
    val timeoutMs: Long?,
    val format: String,
)
