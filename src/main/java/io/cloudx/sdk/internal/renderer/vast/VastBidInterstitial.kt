/*
 * Adapts a VAST fullscreen creative to the CloudX interstitial adapter contract. The constructor
 * builds a FullscreenAd through createFullscreenAd, which by default is a non-rewarded
 * VastFullscreenAd, and hands it to a FullscreenBidAdapterDelegate. load, isAdReady, show and
 * destroy forward to that delegate. Callbacks from the ad come back through an inner listener,
 * which updates the delegate's flags before it notifies the CloudX listener.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.rendererPresentationError
import io.cloudx.sdk.toCloudXError
import kotlin.time.Duration

/** VAST-backed interstitial adapter. Delegates load/show and ad state to the shared fullscreen bid adapter delegate. */
internal class VastBidInterstitial(
    context: Context,
    adm: String,
    vastWebView: VastWebView,
    playerConfig: PlayerConfig?,
    omidCreativeInfo: OmidCreativeInfo,
    private val listener: CloudXInterstitialAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
    timeProviderService: TimeProviderService,
    ttl: Duration = DEFAULT_BID_TTL,
    bidReceivedAtElapsedRealtime: Long? = null,
    deadlineEnforced: () -> Boolean = { true },
    createFullscreenAd: (FullscreenAd.Listener) -> FullscreenAd = { engineListener ->
        VastFullscreenAd(
            context = context,
            adm = adm,
            vastWebView = vastWebView,
            config = playerConfig,
            isRewarded = false,
            omidCreativeInfo = omidCreativeInfo,
            listener = engineListener,
            rendererTelemetry = rendererTelemetry
        )
    },
) : CloudXInterstitialAdapter() {
    // The listener given to createFullscreenAd is built before this property is assigned, and its
    // methods read delegate only when a callback runs. The leak metric name is the interstitial
    // label, and the rewarded adapter passes its own.
    private val delegate = FullscreenBidAdapterDelegate(
        rendererTelemetry = rendererTelemetry,
        fullscreenAd = createFullscreenAd(createFullscreenAdListener()),
        leakMetricName = "fullscreen_interstitial_leak",
        ttl = ttl,
        timeProviderService = timeProviderService,
        bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
        deadlineEnforced = deadlineEnforced,
    )

    /** Maps shared engine callbacks to CloudX interstitial callbacks. */
    private fun createFullscreenAdListener(): FullscreenAd.Listener = object : FullscreenAd.Listener {
        // Delegate state changes before onAdLoaded, so a listener that calls back into this
        // adapter, for example isAdReady, sees the updated state.
        override fun onLoad() {
            delegate.markTerminalDelivered()
            delegate.markAdLoaded()
            listener.onAdLoaded()
        }

        override fun onShow() {
            listener.onAdDisplayed()
        }

        override fun onClick() {
            listener.onAdClicked()
        }

        override fun onHide() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdHidden()
        }

        // Playback completion is ignored here: it fires no callback and changes no delegate state.
        override fun onComplete() = Unit

        override fun onImpression() {
            listener.onAdImpression()
        }

        // Load and show failures report the same rendererPresentationError. Only onShowError also
        // records a telemetry event.
        override fun onLoadError() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(rendererPresentationError())
        }

        override fun onShowError() {
            rendererTelemetry.track("fullscreen_interstitial_present_failed")
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(rendererPresentationError())
        }
    }

    override fun load(params: CloudXAdapterLoadParams) {
        delegate.load()
    }

    override fun isAdReady(): Boolean = delegate.isAdReady()

    // A non-null code from delegate.show means the show was refused at this level. It is converted
    // with toCloudXError and reported through onAdError rather than through the ad's callbacks.
    override fun show(params: CloudXAdapterShowParams) {
        delegate.show(params.activity)?.let { code ->
            listener.onAdError(code.toCloudXError())
        }
    }

    override fun destroy() {
        delegate.destroy()
    }
}
