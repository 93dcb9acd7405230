package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.RendererTelemetryContext

/**
 * Builds a [RendererTelemetryContext] from a [Bid]:
 *   - `creativeId` ← `bid.creativeId`
 *   - `creativeType` ← `bid.creativeType?.name?.lowercase()`
 *   - `networkName` ← `bid.networkNameRaw`
 *   - `advDomain` ← `bid.adomain?.firstOrNull()`
 *   - `admHash` ← `RendererTelemetryContext.admHashFromAdm(bid.adm)`
 *   - `bidPayload` ← `bid.bidPayload`
 *   - `telemetryPayload` ← the auction's telemetry payload
 */
internal fun buildRendererTelemetryContext(
    bid: Bid,
    auctionId: String,
    adFormat: String,
    auctionTelemetryPayload: String
): RendererTelemetryContext =
    RendererTelemetryContext(
        auctionId = auctionId,
        bidId = bid.id,
        creativeId = bid.creativeId,
        creativeType = bid.creativeType?.name?.lowercase(),
        adFormat = adFormat,
        networkName = bid.networkNameRaw,
        advDomain = bid.adomain?.firstOrNull(),
        admHash = RendererTelemetryContext.admHashFromAdm(bid.adm),
        sdkVersion = "4.13.0",
        telemetryPayload = auctionTelemetryPayload,
        bidPayload = bid.bidPayload
    )
