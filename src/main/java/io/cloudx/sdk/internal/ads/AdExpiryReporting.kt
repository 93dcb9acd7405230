/*
 * Reports an expired bid on two channels: a loss event with reason EXPIRED that carries the
 * adapter-expired error, and an AdExpired metric that records the expiry source and whether the
 * app came to the foreground after the bid was held. reportBidExpiry sends both, the loss first.
 * Each half can also be called on its own. mediatorAttemptPayload defaults to an empty string in
 * all three functions and is passed through unchanged.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.BackgroundMark
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.LossReason
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/**
 * Sends both expiry signals for one bid, using the same auction context and payloads, so the loss
 * event and the metric describe the same bid.
 */
internal fun reportBidExpiry(
    eventTelemetryTracker: EventTelemetryTracker,
    trackMetric: (TelemetryMetric) -> Unit,
    auction: TelemetryAuctionContext,
    auctionPayload: String,
    bidPayload: String,
    source: TelemetryMetric.AdExpired.Source,
    heldSince: BackgroundMark,
    mediatorAttemptPayload: String = "",
) {
    // The loss event goes out before the metric; neither call reads anything the other writes.
    reportBidExpiryLoss(
        eventTelemetryTracker = eventTelemetryTracker,
        auction = auction,
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        mediatorAttemptPayload = mediatorAttemptPayload,
    )
    reportBidExpiryMetric(
        trackMetric = trackMetric,
        auction = auction,
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        source = source,
        heldSince = heldSince,
        mediatorAttemptPayload = mediatorAttemptPayload,
    )
}

/**
 * Loss emission for bid expiry.
 */
internal fun reportBidExpiryLoss(
    eventTelemetryTracker: EventTelemetryTracker,
    auction: TelemetryAuctionContext,
    auctionPayload: String,
    bidPayload: String,
    mediatorAttemptPayload: String = "",
) {
    // The error is built fresh from ADAPTER_AD_EXPIRED on each call, so every expiry loss carries
    // the same error code whatever made the ad expire.
    eventTelemetryTracker.trackLoss(
        auction = auction,
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        lossReason = LossReason.EXPIRED,
        error = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(),
        mediatorAttemptPayload = mediatorAttemptPayload,
    )
}

/**
 * Ad-expired metric for bid expiry.
 */
internal fun reportBidExpiryMetric(
    trackMetric: (TelemetryMetric) -> Unit,
    auction: TelemetryAuctionContext,
    auctionPayload: String,
    bidPayload: String,
    source: TelemetryMetric.AdExpired.Source,
    heldSince: BackgroundMark,
    mediatorAttemptPayload: String = "",
) {
    // appForegrounded is computed when the metric is built, from the mark taken when the bid
    // started being held. It therefore reflects the latch state at report time, not at hold time.
    trackMetric(
        TelemetryMetric.AdExpired(
            auction = auction,
            auctionPayload = auctionPayload,
            mediatorAttemptPayload = mediatorAttemptPayload,
            bidPayload = bidPayload,
            appForegrounded = AppBackgroundLatch.foregroundedSince(heldSince),
            source = source,
        ),
    )
}
