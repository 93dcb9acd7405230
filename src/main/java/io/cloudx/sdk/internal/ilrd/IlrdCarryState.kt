package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AuctionResult
import java.util.concurrent.ConcurrentHashMap

/**
 * Carries no-fill auctions and post-bid fills, keyed by ad type.
 */
internal class IlrdCarryState(
    /** Auction results that ended without a fill, per ad type. */
    val noFillAuctions: ConcurrentHashMap<AdType, AuctionResult>,
    /** Post-bid fills, per ad type. */
    val postBidFills: ConcurrentHashMap<AdType, IlrdTracker.PostBidFill>,
)
