package io.cloudx.sdk

/** What an ad-quality gate is asked about: one loaded ad and its winning bid. */
class CloudXAdQualityRequest internal constructor(
    internal val wrapper: Any,
    val ad: Any,
    val format: CloudXAdFormat,
    val adUnitId: String,
    val adUnitName: String,
    val placement: String?,
    val networkPlacement: String?,
    val networkName: String,
    val networkBidId: String,
    val auctionId: String,
    val revenue: Double,
    val creativeId: String?,
    val seatId: String?,
    val payload: String?,
    /** Withdraws the ad with a reason; only the first call counts. */
    val revoke: (String) -> Unit,
)
