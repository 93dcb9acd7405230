package io.cloudx.sdk.internal.bid

/**
 * Code 9 has no name here and maps to "Unknown".
 */
private fun nbrReasonName(code: Int): String = when (code) {
    0 -> "UnknownError"
    1 -> "TechnicalError"
    2 -> "InvalidRequest"
    3 -> "KnownWebSpider"
    4 -> "SuspectedNonHumanTraffic"
    5 -> "ProxyIP"
    6 -> "UnsupportedDevice"
    7 -> "BlockedPublisher"
    8 -> "UnmatchedUser"
    10 -> "DailyReaderCapMet"
    11 -> "DailyDomainCapMet"
    else -> "Unknown"
}

/**
 * Codes not listed here, including 102 and 302, fall through to "Unknown", while the numeric code
 * is still printed beside the name.
 */
private fun nonBidReasonName(code: Int): String = when (code) {
    0 -> "NoBid"
    100 -> "Error"
    101 -> "Timeout"
    103 -> "BidderUnreachable"
    300 -> "Rejected"
    301 -> "BelowFloor"
    303 -> "CategoryMappingInvalid"
    304 -> "BelowDealFloor"
    351 -> "CreativeSizeNotAllowed"
    352 -> "CreativeNotSecure"
    else -> "Unknown"
}

/**
 * Returns a compact, human-readable summary of the server's no-bid signals in [BidResponse].
 *
 * Reads only top-level [BidResponse.nbr] and [BidResponse.seatNonBids].
 *
 * @return e.g. "NBR: 3 (KnownWebSpider). Seat non-bids: dsp1=BelowFloor (301) for imp1", or null
 *   when neither signal is present.
 */
internal fun nonBidSummary(response: BidResponse): String? =
    nonBidSummary(response.nbr, response.seatNonBids)

/**
 * Builds the summary from the raw nbr code and seat non-bids.
 */
internal fun nonBidSummary(nbr: Int?, seatNonBids: List<SeatNonBid>): String? {
    // The nbr part always comes first, and the parts are joined with ". ".
    val reasons = buildList {
        nbr?.let { add("NBR: $it (${nbrReasonName(it)})") }
        if (seatNonBids.isNotEmpty()) {
            val details = seatNonBids.flatMap { snb ->
                snb.nonBids.map { nb ->
                    "${snb.seat ?: "unknown"}=${nonBidReasonName(nb.statusCode)} (${nb.statusCode}) for ${nb.impId ?: "unknown"}"
                }
            }
            // Seats with empty nonBids lists yield no details, so the section is dropped rather
            // than printed with nothing after the colon.
            if (details.isNotEmpty()) add("Seat non-bids: ${details.joinToString(", ")}")
        }
    }
    // An empty list becomes null, so callers get null when neither nbr nor any seat non-bid entry
    // is present, never an empty string.
    return reasons.joinToString(". ").ifEmpty { null }
}
