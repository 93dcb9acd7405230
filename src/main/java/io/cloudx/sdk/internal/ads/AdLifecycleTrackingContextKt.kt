/*
 * Converts a BidContext into an AdLifecycleTrackingContext by copying its ad type, payloads,
 * orchestration outcome, bid outcomes, cached bid reuse mark and the bid's creative id, and by
 * choosing where the auction telemetry comes from.
 */
@file:JvmName("AdLifecycleTrackingContextKt")

package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/**
 * A non-null origin supplies the auction context from adType and orchestrationId; otherwise the
 * mediator is fixed as "cloudx", the bid's network becomes the winning bidder, and adUnitType is
 * the enum name of adType.
 */
internal fun BidContext.toAdLifecycleTrackingContext(): AdLifecycleTrackingContext =
    AdLifecycleTrackingContext(
        // Falls back to a context built from the bid itself when there is no fill origin.
        auction = origin?.toTelemetryAuctionContext(adType, orchestrationId) ?: TelemetryAuctionContext(
            auctionId = auctionId,
            adUnitId = adUnitId,
            orchestrationId = orchestrationId,
            adUnitType = adType.name,
            adUnitName = adUnitName,
            mediatorName = "cloudx",
            winningBidderName = bid.adNetwork.networkName,
        ),
        adType = adType,
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        mediatorAttemptPayload = mediatorAttemptPayload,
        creativeId = bid.creativeId,
        orchestrationOutcome = orchestrationOutcome,
        bidOutcomes = bidOutcomes,
        cachedBidReuse = cachedBidReuse,
    )
