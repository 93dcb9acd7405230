package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuseMark
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.telemetry.BidOutcomeCollector
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/**
 * Tracking context for an ad's lifecycle events: the auction telemetry context plus fill
 * attribution (payloads, creative, orchestration outcome, bid outcomes and cached bid reuse).
 */
internal data class AdLifecycleTrackingContext(
    val auction: TelemetryAuctionContext,
    val adType: AdType,
    val auctionPayload: String = "",
    val bidPayload: String = "",
    val mediatorAttemptPayload: String = "",
    val creativeId: String? = null,
    val orchestrationOutcome: OrchestrationOutcome? = null,
    val bidOutcomes: BidOutcomeCollector = BidOutcomeCollector(),
    val cachedBidReuse: CachedBidReuseMark? = null,
)
