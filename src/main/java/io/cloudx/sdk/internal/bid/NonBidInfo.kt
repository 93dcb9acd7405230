package io.cloudx.sdk.internal.bid

/**
 * Information about the no bid response - the nbr value from the response, and the list of seat non-bids.
 */
internal data class NonBidInfo(
    val nbr: Int?,
    val seatNonBids: List<SeatNonBid>,
)
