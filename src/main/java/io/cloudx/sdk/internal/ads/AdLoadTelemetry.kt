package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.common.service.BackgroundMark
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/**
 * Auction telemetry and payloads retained for a loaded ad, together with the mark it has been
 * held since and its fill origin.
 */
internal data class AdLoadTelemetry(
    val auction: TelemetryAuctionContext,
    val auctionPayload: String,
    val bidPayload: String,
    val mediatorAttemptPayload: String = "",
    val heldSince: BackgroundMark,
    val origin: FillOrigin?,
)
