package io.cloudx.sdk.internal.bid

/**
 * Parsed auction result; auctionPayload defaults to empty and receivedAtElapsedRealtime stays null
 * unless the receiver sets it.
 */
internal data class BidResponse(
    /**
     * Auction identifier.
     */
    val auctionId: String,
    /**
     * List of responses from different bidders.
     */
    val seatBids: List<SeatBid>,
    /**
     * Auction payload string.
     *
     * Empty by default.
     */
    val auctionPayload: String = "",
    /**
     * Arbiter auction payload.
     *
     * Might be null.
     */
    val arbiterAuctionPayload: String? = null,
    /**
     * No Bids Reason
     */
    val nbr: Int? = null,
    /**
     * Seat non-bid entries.
     *
     * Empty by default.
     */
    val seatNonBids: List<SeatNonBid> = emptyList(),
    /**
     * Elapsed-realtime timestamp of when this bid response was received; null when not set.
     */
    val receivedAtElapsedRealtime: Long? = null,
)
