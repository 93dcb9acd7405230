package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType

// Internal auction lifecycle outcome for one fill operation.
internal data class AuctionResult(
    val adType: AdType,
    val auctionId: String,
    val adUnitId: String,
    val filled: Boolean,
    val auctionPayload: String = "",
    val postBid: Boolean = false,
    val orchestrationId: String? = null,
    val configPayload: String? = null,
)
