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
    adType: String,
    auctionPayload: String
): RendererTelemetryContext =
    RendererTelemetryContext(
        auctionId = auctionId,
        bidId = bid.id,
        creativeId = bid.creativeId,
        creativeType = bid.creativeType?.name?.lowercase(),
        adFormat = adType,
        networkName = bid.networkNameRaw,
        advertiserDomain = bid.adomain?.firstOrNull(),
        admHash = RendererTelemetryContext.admHashFromAdm(bid.adm),
        sdkVersion = "4.13.0",
        auctionTelemetryPayload = auctionPayload,
        bidTelemetryPayload = bid.bidPayload
    )
