package io.cloudx.sdk

/**
 * Expired and closed have empty default bodies, so implementers must override only loaded, failed
 * and clicked.
 */
interface CloudXNativeAdListener {

    /**
     * Ad has successfully loaded.
     */
    fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd)

    /**
     * Ad failed to load.
     */
    fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError)

    /**
     * Ad was clicked.
     */
    fun onNativeAdClicked(ad: CloudXAd)

    /**
     * Native Ad has expired.
     */
    fun onNativeAdExpired(ad: CloudXAd) {}

    /**
     * Native Ad has closed.
     */
    fun onNativeAdClosed(ad: CloudXAd) {}
}
