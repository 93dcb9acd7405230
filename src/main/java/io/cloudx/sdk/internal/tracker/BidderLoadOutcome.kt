package io.cloudx.sdk.internal.tracker

/**
 * Snapshot of per-bidder load/render outcomes in the current session.
 *
 * - [lastSuccessAgeMs]: milliseconds since the bidder last loaded successfully
 *   in this session; null if it has never loaded successfully yet.
 * - [loadFailures]: consecutive load failures since the last success.
 * - [renderFailures]: consecutive render failures since the last success.
 * - [failures]: most-recent-first list of up to 10 failure events, each aged
 *   relative to the moment this snapshot was taken.
 *
 * Note: this is session-scoped and kept in memory only.
 */
internal data class BidderLoadOutcome(
    val bidder: String,
    val lastSuccessAgeMs: Long?,
    val loadFailures: Int,
    val renderFailures: Int,
    val failures: List<BidderLoadFailure>,
)
