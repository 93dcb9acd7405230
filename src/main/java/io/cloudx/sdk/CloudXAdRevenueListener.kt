package io.cloudx.sdk

/** Told when an ad has earned revenue. */
fun interface CloudXAdRevenueListener {
    /**
     * Receives the ad whose impression earned the revenue.
     */
    fun onAdRevenuePaid(cloudXAd: CloudXAd)
}
