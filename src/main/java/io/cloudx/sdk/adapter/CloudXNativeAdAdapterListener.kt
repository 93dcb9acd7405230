/*
 * Callbacks a native ad adapter uses to report a loaded ad, impressions and clicks; close and
 * expiry default to doing nothing.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import io.cloudx.sdk.CloudXNativeAd

interface CloudXNativeAdAdapterListener : CloudXAdapterErrorListener {

    fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle? = null)

    fun onAdImpression(extraInfo: Bundle? = null)

    fun onAdClicked(extraInfo: Bundle? = null)

    fun onAdClosed(extraInfo: Bundle? = null) {}

    fun onAdExpired(extraInfo: Bundle? = null) {}
}
