package io.cloudx.sdk

/** Callbacks of a banner or MREC [CloudXAdView]; expand and collapse default to doing nothing. */
interface CloudXAdViewListener {
    fun onAdLoaded(adView: CloudXAd)
    /**
     * A failed load gives the ad unit id, because no ad exists to pass.
     */
    fun onAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onAdClicked(cloudXAd: CloudXAd)
    fun onAdExpanded(cloudXAd: CloudXAd) {}
    fun onAdCollapsed(cloudXAd: CloudXAd) {}
}
