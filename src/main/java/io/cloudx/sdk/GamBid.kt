package io.cloudx.sdk

/**
 * Bid from Google Ad Manager; manualRevenuePerImpressionUSD may be null.
 */
class GamBid(
    val adUnitId: String,
    val networkName: String,
    val manualRevenuePerImpressionUSD: Double?,
    extras: Map<String, String>,
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.GAM,
    extras = extras
)
