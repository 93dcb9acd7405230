/*
 * Builds a load-failure auction context with an empty auctionId and the ad type's name, if any.
 */
@file:JvmName("TelemetryAuctionContextKt")

package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.AdType

internal fun loadFailureAuctionContext(
    adUnitId: String,
    adType: AdType?,
): TelemetryAuctionContext = TelemetryAuctionContext(
    auctionId = "",
    adUnitId = adUnitId,
    adUnitType = adType?.name,
)
