/*
 * Holds the list of Bid entries for one seat bid.
 */
package io.cloudx.sdk.internal.bid

internal data class SeatBid(val bids: List<Bid>)
