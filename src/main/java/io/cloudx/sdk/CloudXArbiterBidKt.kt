/*
 * Chooses the winning bid by converting each bid to a plaintext revenue per impression in USD and
 * taking the largest. Bids that cannot be priced map to negative infinity and are filtered out as
 * non-finite. The result is null for an empty list or when no bid has a price.
 */
@file:JvmName("CloudXArbiterBidKt")

package io.cloudx.sdk

import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore

/**
 * PubMatic prices and stored CPMs are per thousand impressions, so a CPM of 2.5 becomes 0.0025 per
 * impression.
 */
private const val IMPRESSIONS_PER_CPM = 1_000.0

/**
 * On ties, maxByOrNull keeps the first bid in list order.
 */
internal fun highestPlaintextBid(
    bids: List<CloudXArbiterBid>,
    realizedPriceStore: RealizedPriceStore? = null,
): CloudXArbiterBid? = bids.asSequence()
    .map { bid -> bid to plaintextRevenuePerImpressionUSD(bid, realizedPriceStore) }
    .filter { (_, revenuePerImpressionUSD) -> revenuePerImpressionUSD.isFinite() }
    .maxByOrNull { (_, revenuePerImpressionUSD) -> revenuePerImpressionUSD }
    ?.first

private fun plaintextRevenuePerImpressionUSD(
    bid: CloudXArbiterBid,
    realizedPriceStore: RealizedPriceStore?,
): Double {
    // For AdMob and GAM, a manual price takes precedence over the store's CPM for that adUnitId.
    // With neither available, the bid is excluded from the comparison.
    return when (bid) {
        is CXArbiterBid -> bid.revenue
        is CustomBid -> bid.revenuePerImpressionUSD
        is LevelPlayBid -> bid.revenue
        is PubMaticBid -> bid.price / IMPRESSIONS_PER_CPM
        is AdMobBid -> bid.manualRevenuePerImpressionUSD
            ?: realizedPriceStore?.get(bid.adUnitId)?.cpm?.div(IMPRESSIONS_PER_CPM)
            ?: Double.NEGATIVE_INFINITY

        is GamBid -> bid.manualRevenuePerImpressionUSD
            ?: realizedPriceStore?.get(bid.adUnitId)?.cpm?.div(IMPRESSIONS_PER_CPM)
            ?: Double.NEGATIVE_INFINITY

        else -> Double.NEGATIVE_INFINITY
    }
}
