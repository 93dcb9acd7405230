/*
 * Pairs a nullable seat string with its list of NonBid entries.
 */
package io.cloudx.sdk.internal.bid

internal data class SeatNonBid(val seat: String?, val nonBids: List<NonBid>)
