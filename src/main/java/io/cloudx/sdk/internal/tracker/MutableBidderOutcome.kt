/*
 * Mutable per-bidder state that the session tracker updates in place and turns into
 * BidderLoadOutcome snapshots.
 */
package io.cloudx.sdk.internal.tracker

import kotlin.collections.ArrayDeque

internal class MutableBidderOutcome {
    var hasSucceeded: Boolean = false
    var lastSuccessAtUptimeMs: Long = 0L
    var loadFailures: Int = 0
    var renderFailures: Int = 0
    val failures: ArrayDeque<BidderLoadFailureRecord> = ArrayDeque()
}
