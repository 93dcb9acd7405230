/*
 * Callbacks for each stage of a rewarded ad, from the load result through display, reward, click,
 * impression, revenue and hiding, and each one carries an extras Bundle. onUserRewarded also
 * delivers the CloudXReward. Only onAdInfoChanged has an empty default body, so every other
 * callback must be implemented.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

/**
 * Lifecycle listener for rewarded ads.
 */
interface CloudXRewardedMediatorListener {
    fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdLoadFailed(error: CloudXError, extras: Bundle)
    fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle)
    fun onUserRewarded(adInfo: CloudXMediatorAdInfo, reward: CloudXReward, extras: Bundle)
    fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    @Suppress("UNUSED_PARAMETER")
    fun onAdInfoChanged(adInfo: CloudXMediatorAdInfo, extras: Bundle) = Unit
}
