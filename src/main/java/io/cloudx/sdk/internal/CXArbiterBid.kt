package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform

/**
 * CloudX platform bid held by the arbiter.
 */
class CXArbiterBid(
    val adUnitId: String,
    val networkName: String,
    val networkPlacement: String?,
    val revenue: Double,
    val auctionPayload: String,
    val bidPayload: String,
    val arbiterAuctionPayload: String?,
    val arbiterBidPayload: String?,
    extras: Map<String, String> = emptyMap(),
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.CLOUDX,
    extras = extras,
)
