package io.cloudx.sdk.internal.ads.cachedbid

import io.cloudx.sdk.internal.ads.Auction
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryBidOutcome

/**
 * A cached bid, ready to be replayed into an [Auction].
 */
internal data class CachedBidReplay(
    val auction: Auction,
    val bidOutcomes: List<TelemetryBidOutcome>,
    val bidAgeMs: Long,
    val metricAuction: TelemetryAuctionContext,
    /** Elapsed-time timestamp, in ms, when this bid was taken. */
    val takenAtElapsedMs: Long = 0L,
    /** Elapsed-time timestamp, in ms, when this cached bid expires. */
    val expiresAtElapsedMs: Long = Long.MAX_VALUE,
    val resave: CachedBidRecord? = null,
)
