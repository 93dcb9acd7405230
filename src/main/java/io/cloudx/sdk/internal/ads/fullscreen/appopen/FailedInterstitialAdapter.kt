/*
 * Stands in for an interstitial adapter that cannot work: it never reports ready, and destroy has
 * nothing to release.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

internal class FailedInterstitialAdapter(
    private val listener: CloudXInterstitialAdapterListener,
    private val error: CloudXError
) : CloudXInterstitialAdapter() {

    override fun isAdReady(): Boolean = false

    /**
     * Load and show both pass the stored error straight to the listener inside the call, so
     * callers receive the failure through the usual error callback.
     */
    override fun load(params: CloudXAdapterLoadParams): Unit = listener.onAdError(error)

    override fun show(params: CloudXAdapterShowParams): Unit = listener.onAdError(error)

    override fun destroy() {}
}
