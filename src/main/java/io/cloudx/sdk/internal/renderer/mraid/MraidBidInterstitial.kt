/*
 * Adapts a fullscreen MRAID interstitial to the adapter interface by routing load, readiness, show
 * and destroy through a FullscreenBidAdapterDelegate. The factory builds the fullscreen ad with a
 * listener that turns its lifecycle events into delegate state updates and adapter listener
 * callbacks. Load success, load error, show error and hide all mark the delegate's terminal state
 * as delivered, and all but load success clear the loaded flag.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.rendererPresentationError
import io.cloudx.sdk.toCloudXError
import kotlin.time.Duration

/**
 * MRAID bid interstitial adapter: holds the bid's ADM and creates [MraidFullscreenAd] via a
 * factory lambda. Implements the current fullscreen lifecycle for fullscreen display.
 *
 * @param createFullscreenAd Factory that creates the fullscreen ad. Defaults to [MraidFullscreenAd].
 */
internal class MraidBidInterstitial(
    context: Context,
    adm: String,
    mraidWebView: MraidWebView,
    private val listener: CloudXInterstitialAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
    closeButtonDelay: Duration,
    timeProviderService: TimeProviderService,
    ttl: Duration = DEFAULT_BID_TTL,
    bidReceivedAtElapsedRealtime: Long? = null,
    deadlineEnforced: () -> Boolean = { true },
    createFullscreenAd: (FullscreenAd.Listener) -> FullscreenAd = { fullscreenAdListener ->
        MraidFullscreenAd(
            context = context,
            adm = adm,
            mraidWebView = mraidWebView,
            closeButtonDelay = closeButtonDelay,
            listener = fullscreenAdListener,
            rendererTelemetry = rendererTelemetry,
            isRewarded = false,
        )
    }
) : CloudXInterstitialAdapter() {

    // The factory runs here, once per adapter, with the listener created below.
    private val delegate = FullscreenBidAdapterDelegate(
        rendererTelemetry = rendererTelemetry,
        fullscreenAd = createFullscreenAd(createFullscreenAdListener()),
        leakMetricName = "fullscreen_interstitial_leak",
        ttl = ttl,
        timeProviderService = timeProviderService,
        bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
        deadlineEnforced = deadlineEnforced,
    )

    private fun createFullscreenAdListener(): FullscreenAd.Listener =
        object : FullscreenAd.Listener {
            override fun onLoad() {
                // Delegate state is updated before listener.onAdLoaded, so a call back into this
                // adapter from inside that callback sees the new state.
                delegate.markTerminalDelivered()
                delegate.markAdLoaded()
                listener.onAdLoaded()
            }

            override fun onLoadError() {
                delegate.markTerminalDelivered()
                delegate.clearAdLoaded()
                // Load failures are reported with the generic renderer presentation error, not a
                // load-specific one.
                listener.onAdError(rendererPresentationError())
            }

            override fun onShow() {
                // Display is forwarded without changing delegate state.
                listener.onAdDisplayed()
            }

            override fun onShowError() {
                // Unlike load errors, show failures are also tracked in telemetry before the
                // delegate is updated.
                rendererTelemetry.track("fullscreen_interstitial_present_failed")
                delegate.markTerminalDelivered()
                delegate.clearAdLoaded()
                listener.onAdError(rendererPresentationError())
            }

            override fun onHide() {
                // Hiding is terminal like an error, so the loaded flag is cleared before the outer
                // listener is told.
                delegate.markTerminalDelivered()
                delegate.clearAdLoaded()
                listener.onAdHidden()
            }

            override fun onImpression() {
                listener.onAdImpression()
            }

            override fun onClick() {
                listener.onAdClicked()
            }

            /**
             * Ignored for interstitials.
             */
            override fun onComplete() = Unit
        }

    override fun load(params: CloudXAdapterLoadParams) {
        // Load params are ignored, and the delegate drives loading of the ad built at
        // construction.
        delegate.load()
    }

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun show(params: CloudXAdapterShowParams) {
        // A non-null result from the delegate means show was refused, so it is converted and
        // reported via onAdError. Null means presentation went ahead, and outcomes arrive through
        // the listener above.
        val err = delegate.show(params.activity)
        if (err != null) listener.onAdError(err.toCloudXError())
    }

    override fun destroy() {
        delegate.destroy()
    }
}
