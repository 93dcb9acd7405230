package io.cloudx.sdk

/** Told when a loaded ad expired before it was shown. */
fun interface CloudXAdExpirationListener {
    /**
     * Receives the ad that expired before it was shown.
     */
    fun onAdExpired(cloudXAd: CloudXAd)
}
