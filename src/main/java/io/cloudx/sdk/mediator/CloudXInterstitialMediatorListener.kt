/*
 * Callbacks for each stage of an interstitial ad, from the load result through display, click,
 * impression, revenue and hiding, and each one carries an extras Bundle. onAdInfoChanged alone has
 * an empty default body, so implementers may skip it but must implement every other callback.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle
import io.cloudx.sdk.CloudXError

/**
 * Lifecycle listener for interstitial ads.
 */
interface CloudXInterstitialMediatorListener {
    fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdLoadFailed(error: CloudXError, extras: Bundle)
    fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle)
    fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    @Suppress("UNUSED_PARAMETER")
    fun onAdInfoChanged(adInfo: CloudXMediatorAdInfo, extras: Bundle) = Unit
}
