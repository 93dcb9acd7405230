package io.cloudx.sdk.internal.tracker

/**
 * Snapshot of a bidder-side load failure.
 */
data class BidderLoadFailure(
    val ageMs: Long,
    val stage: String,
    val latencyMs: Long,
    val errorCode: Int,
    val timeoutMs: Long?,
    val format: String,
)
