/*
 * Adapts an MRAID fullscreen ad to the rewarded adapter contract. Load, show, readiness and
 * destroy go straight to a FullscreenBidAdapterDelegate. Events from the fullscreen ad come back
 * through a listener built here and are passed on to the rewarded listener. By default the ad
 * comes from a factory that builds an MRAID fullscreen ad flagged as rewarded, and callers can
 * swap the factory. Load, load error, show error, hide and completion each mark the delegate as
 * terminally delivered before notifying the listener; load error, show error and hide also clear
 * its loaded flag.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.rendererPresentationError
import io.cloudx.sdk.toCloudXError
import kotlin.time.Duration

internal class MraidBidRewarded(
    context: Context,
    adm: String,
    mraidWebView: MraidWebView,
    private val reward: CloudXReward,
    private val listener: CloudXRewardedAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
    closeButtonDelay: Duration,
    timeProviderService: TimeProviderService,
    ttl: Duration = DEFAULT_BID_TTL,
    bidReceivedAtElapsedRealtime: Long? = null,
    deadlineEnforced: () -> Boolean = { true },
    createFullscreenAd: (FullscreenAd.Listener) -> FullscreenAd = { engineListener ->
        MraidFullscreenAd(
            context = context,
            adm = adm,
            mraidWebView = mraidWebView,
            closeButtonDelay = closeButtonDelay,
            listener = engineListener,
            rendererTelemetry = rendererTelemetry,
            isRewarded = true,
        )
    },
) : CloudXRewardedAdapter() {

    // The fullscreen ad is created while this initializer runs and is handed the listener from
    // createFullscreenAdListener. That listener's callbacks read `delegate`, so the ad must not
    // fire any of them before this property has been assigned.
    private val delegate = FullscreenBidAdapterDelegate(
        rendererTelemetry = rendererTelemetry,
        fullscreenAd = createFullscreenAd(createFullscreenAdListener()),
        leakMetricName = "fullscreen_rewarded_leak",
        ttl = ttl,
        timeProviderService = timeProviderService,
        bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
        deadlineEnforced = deadlineEnforced,
    )

    override fun load(params: CloudXAdapterLoadParams) {
        delegate.load()
    }

    // A non-null result from the delegate is a show failure code. It is converted with
    // toCloudXError and reported through onAdError; no renderer callback carries it.
    override fun show(params: CloudXAdapterShowParams) {
        delegate.show(params.activity)?.let { code ->
            listener.onAdError(code.toCloudXError())
        }
    }

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun destroy() {
        delegate.destroy()
    }

    private fun createFullscreenAdListener(): FullscreenAd.Listener {
        return object : FullscreenAd.Listener {
            override fun onLoad() {
                // The delegate is marked terminal and loaded before the listener hears of the
                // load, so code reacting to onAdLoaded sees the updated delegate state.
                delegate.markTerminalDelivered()
                delegate.markAdLoaded()
                listener.onAdLoaded()
            }

            override fun onLoadError() {
                delegate.markTerminalDelivered()
                delegate.clearAdLoaded()
                listener.onAdError(rendererPresentationError())
            }

            override fun onShow() {
                listener.onAdDisplayed()
            }

            override fun onShowError() {
                // Unlike a load error, a show failure is also recorded in telemetry before the
                // delegate is updated.
                rendererTelemetry.track("fullscreen_rewarded_present_failed")
                delegate.markTerminalDelivered()
                delegate.clearAdLoaded()
                listener.onAdError(rendererPresentationError())
            }

            override fun onHide() {
                // Hiding ends the ad like an error does: the loaded flag is cleared before
                // onAdHidden.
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

            override fun onComplete() {
                // Completion marks terminal delivery but leaves the loaded flag set; only a later
                // hide or show error clears it.
                delegate.markTerminalDelivered()
                rendererTelemetry.track("fullscreen_reward_earned")
                // Reward comes from the constructor, not from adm
                listener.onUserRewarded(reward)
            }
        }
    }
}
