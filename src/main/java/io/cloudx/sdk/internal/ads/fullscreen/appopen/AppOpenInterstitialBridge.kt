/*
 * Adapts an app-open adapter listener into an interstitial adapter listener by forwarding each of
 * the six callbacks, with its error and extras, unchanged to the receiver.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * Returns a new anonymous object on each call. The labeled this points at the receiving app-open
 * listener, not the anonymous object, which keeps each override from calling itself.
 */
internal fun CloudXAppOpenAdapterListener.asInterstitialAdapterListener(): CloudXInterstitialAdapterListener =
    object : CloudXInterstitialAdapterListener {
        override fun onAdLoaded(extraInfo: Bundle?) = this@asInterstitialAdapterListener.onAdLoaded(extraInfo)
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) = this@asInterstitialAdapterListener.onAdError(error, extraInfo)
        override fun onAdDisplayed(extraInfo: Bundle?) = this@asInterstitialAdapterListener.onAdDisplayed(extraInfo)
        override fun onAdHidden(extraInfo: Bundle?) = this@asInterstitialAdapterListener.onAdHidden(extraInfo)
        override fun onAdClicked(extraInfo: Bundle?) = this@asInterstitialAdapterListener.onAdClicked(extraInfo)
        override fun onAdImpression(extraInfo: Bundle?) = this@asInterstitialAdapterListener.onAdImpression(extraInfo)
    }
