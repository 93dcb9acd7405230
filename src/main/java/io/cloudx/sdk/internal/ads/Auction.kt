package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.ads.banner.AdaptiveBannerRequest
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuseMark
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.telemetry.BidOutcomeCollector

/**
 * Completed auction: bid list and fill context.
 *
 * - [bids]: candidate bids of this auction.
 * - [auctionPayload] / [mediatorAttemptPayload]: auction config payload and the fill attempt payload; both default to empty.
 * - [arbiterAuctionPayload]: config payload for the arbiter; null when not set.
 * - [origin]: who requested the fill; source of [adUnitName] and [configPayload], null when absent.
 * - [adaptiveRequest]: set for adaptive banner fills.
 * - [bidOutcomes]: this attempt's per-bidder outcomes.
 * - [cachedBidReuse]: present only when this fill reuses a cached bid.
 */
internal data class Auction(
    val auctionId: String,
    val bids: List<Bid>,
    val auctionPayload: String = "",
    val arbiterAuctionPayload: String? = null,
    val orchestrationId: String? = null,
    val mediatorAttemptPayload: String = "",
    /** Elapsed real-time at which the bid was received. */
    val bidReceivedAtElapsedRealtime: Long? = null,
    /** Adapter load timeout for this fill. */
    val adapterLoadTimeoutMillis: Long? = null,
    /** Load caller; see [FillOrigin]. */
    val origin: FillOrigin? = null,
    /** Post-bid eligibility snapshot for this fill. */
    val postBidEnabled: Boolean? = null,
    /** Orchestration outcome; null when no orchestration ran. */
    val orchestrationOutcome: OrchestrationOutcome? = null,
    /** Adaptive banner request, or null for fixed-size fills. */
    val adaptiveRequest: AdaptiveBannerRequest? = null,
    /** This attempt's per-bidder outcomes. */
    val bidOutcomes: BidOutcomeCollector = BidOutcomeCollector(),
    /** Non-null when this Auction is a cached-bid reuse attempt. */
    val cachedBidReuse: CachedBidReuseMark? = null,
    /** Fallback timeout for the ad load. */
    val adLoadFallbackTimeoutMillis: Long? = null,
) {
    /**
     * Derived on every read from origin, so it always matches the current origin and never holds
     * its own copy; null when origin is null or origin has no ad unit name. Equality and copy()
     * ignore these getters, and two Auctions compare by their constructor fields only.
     */
    val adUnitName: String? get() = origin?.adUnitName
    /**
     * Same rule as adUnitName: read through origin, with no separate config payload stored here.
     * Use auctionPayload for the auction's own config; this one comes from the fill caller and is
     * null without an origin.
     */
    val configPayload: String? get() = origin?.configPayload
}
