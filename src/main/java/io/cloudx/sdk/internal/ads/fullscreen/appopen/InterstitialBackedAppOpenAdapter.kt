/*
 * Lets an interstitial adapter act as an app-open adapter by forwarding destroy, readiness, load
 * and show to the wrapped delegate unchanged. It adds no state or checks of its own.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter

class InterstitialBackedAppOpenAdapter(
    private val delegate: CloudXInterstitialAdapter
) : CloudXAppOpenAdapter() {
    override fun destroy() = delegate.destroy()

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun load(params: CloudXAdapterLoadParams) = delegate.load(params)

    override fun show(params: CloudXAdapterShowParams) = delegate.show(params)
}
