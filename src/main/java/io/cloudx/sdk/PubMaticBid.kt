package io.cloudx.sdk

/**
 * Bid from PubMatic; price is a CPM.
 */
class PubMaticBid(
    val price: Double,
    val partnerName: String?,
    extras: Map<String, String>,
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.PUBMATIC,
    extras = extras
)
