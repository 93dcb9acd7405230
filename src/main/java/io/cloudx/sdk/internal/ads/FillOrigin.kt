package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.config.ConfigRevision
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/**
 * Fill context of a load, used to build telemetry auction contexts.
 */
internal data class FillOrigin(
    val configPayload: String?,
    val revision: ConfigRevision?,
    val generation: Int,
    val adUnitId: String,
    val adUnitName: String,
    val auctionId: String,
    /** Set when the auction's winning bid is known. */
    val winningBidder: AdNetwork? = null,
) {
    /**
     * Maps this fill onto the telemetry context. The orchestration id is null unless passed, and
     * the network fill stays null until a winner is set with withWinner.
     */
    fun toTelemetryAuctionContext(
        adType: AdType,
        orchestrationId: String? = null,
        mediatorName: String = "cloudx",
    ): TelemetryAuctionContext =
        TelemetryAuctionContext(
            auctionId = auctionId,
            adUnitId = adUnitId,
            orchestrationId = orchestrationId,
            adUnitType = adType.name,
            adUnitName = adUnitName,
            mediatorName = mediatorName,
            winningBidderName = winningBidder?.networkName,
            configPayload = configPayload,
        )

    /** Returns a copy populated with the auction's winning bidder. */
    fun withWinner(bidder: AdNetwork): FillOrigin = copy(winningBidder = bidder)
}
