package io.cloudx.sdk.internal.telemetry

/**
 * Collects bid outcomes per auction and attributes them to the auction whose
 * impression is served.
 *
 * Bids of the impression-source auction are kept as recorded. In every other
 * auction a [TelemetryBidOutcome.Outcome.SERVED] bid is downgraded to
 * [TelemetryBidOutcome.Outcome.LOADED_NOT_SHOWN]; other outcomes are kept.
 */
class BidOutcomeCollector {

    private data class AuctionOutcomes(val payload: String, val bids: List<TelemetryBidOutcome>)

    /**
     * LinkedHashMap keeps auctions in first-recorded order, so output follows that order;
     * re-recording an auction keeps its original slot.
     */
    private val auctions = LinkedHashMap<String, AuctionOutcomes>()
    private var consumed = false

    /**
     * Records [outcomes] for [auctionId]. Latest set wins if called twice; a no-op
     * once the outcomes have been taken. [auctionPayload] is set on this
     * auction's bids when it is not the impression-source auction.
     */
    @Synchronized
    fun setBidOutcomes(auctionId: String, auctionPayload: String, outcomes: List<TelemetryBidOutcome>) {
        if (consumed) return
        auctions[auctionId] = AuctionOutcomes(auctionPayload, outcomes.toList())
    }

    /**
     * Returns the attributed bid outcomes once, then clears. Returns null when no
     * auctions were recorded, the outcomes were already taken, or no bids exist.
     *
     * [impressionSourceAuctionId]'s bids are kept verbatim. Bids of every other
     * auction carry that auction's payload, and a
     * [TelemetryBidOutcome.Outcome.SERVED] one becomes
     * [TelemetryBidOutcome.Outcome.LOADED_NOT_SHOWN].
     */
    @Synchronized
    fun takeBidOutcomes(impressionSourceAuctionId: String): List<TelemetryBidOutcome>? {
        if (consumed || auctions.isEmpty()) return null
        // Marked consumed before building the list, so later setBidOutcomes calls are ignored even
        // if no bids are found.
        consumed = true
        val out = ArrayList<TelemetryBidOutcome>()
        for ((auctionId, auction) in auctions) {
            if (auctionId == impressionSourceAuctionId) {
                // The serving auction's bids pass through unchanged, payload included.
                out.addAll(auction.bids)
                continue
            }
            for (bid in auction.bids) {
                val outcome = if (bid.outcome == TelemetryBidOutcome.Outcome.SERVED) {
                    TelemetryBidOutcome.Outcome.LOADED_NOT_SHOWN
                } else {
                    bid.outcome
                }
                // Other auctions' bids get their own auction payload and SERVED becomes
                // LOADED_NOT_SHOWN, since only one auction's impression was shown.
                out.add(bid.copy(outcome = outcome, auctionPayload = auction.payload))
            }
        }
        auctions.clear()
        // Auctions with empty bid lists still consume the collector, then yield null.
        return out.ifEmpty { null }
    }
}
