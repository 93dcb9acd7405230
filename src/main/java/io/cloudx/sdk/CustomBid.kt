package io.cloudx.sdk

/**
 * Bid from a platform the SDK does not know, named by the publisher.
 */
class CustomBid(
    platformName: String,
    val networkName: String,
    val revenuePerImpressionUSD: Double,
    val precision: CloudXArbiterPrecision,
    extras: Map<String, String>,
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.CUSTOM,
    platformName = platformName,
    extras = extras
)
