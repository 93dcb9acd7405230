package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.FillOrigin
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.banner.AdaptiveBannerRequest
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuseMark
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.telemetry.BidOutcomeCollector

/**
 * Snapshot of one bid within an auction. revenue defaults to bid.revenue when the class is built,
 * so a later copy(bid = other) keeps the old revenue unless revenue is passed too.
 */
internal data class BidContext(
    val auctionId: String,
    val adUnitId: String,
    val adUnitName: String,
    val adType: AdType,
    val auctionPayload: String,
    val arbiterAuctionPayload: String?,
    val bid: Bid,
    val revenue: Double = bid.revenue,
    val orchestrationId: String? = null,
    // Per-attempt mediator payload; empty when the attempt carried none.
    val mediatorAttemptPayload: String = "",
    // elapsedRealtime() at which the bid was received; null when unknown.
    val bidReceivedAtElapsedRealtime: Long? = null,
    // Shared parent payloads for the fetched config and its auction.
    val origin: FillOrigin? = null,
    val networkRequestStartGate: NetworkRequestStartGate? = null,
    val orchestrationOutcome: OrchestrationOutcome? = null,
    val adaptiveRequest: AdaptiveBannerRequest? = null,
    val bidOutcomes: BidOutcomeCollector = BidOutcomeCollector(),
    val cachedBidReuse: CachedBidReuseMark? = null,
) {
    /**
     * Derived on each read, so it follows origin: null whenever origin is null.
     */
    val configPayload: String? get() = origin?.configPayload
    /**
     * Read through to bid on each access; copy(bid = ...) changes these, unlike revenue.
     */
    val arbiterBidPayload: String? get() = bid.arbiterBidPayload
    val bidPayload: String get() = bid.bidPayload
}
