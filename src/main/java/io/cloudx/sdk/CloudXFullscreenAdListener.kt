/*
 * Extended by the interstitial and app-open listeners; a load failure passes only the ad unit id,
 * while every other callback passes the ad.
 */
package io.cloudx.sdk

/** Callbacks shared by every fullscreen format. */
interface CloudXFullscreenAdListener {
    fun onAdLoaded(cloudXAd: CloudXAd)
    fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError)
    fun onAdDisplayed(cloudXAd: CloudXAd)
    fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError)
    fun onAdHidden(cloudXAd: CloudXAd)
    fun onAdClicked(cloudXAd: CloudXAd)
}
