/*
 * Adapts a VAST fullscreen creative to the CloudX rewarded adapter contract. It has the same
 * structure as the interstitial adapter: createFullscreenAd builds a VastFullscreenAd, here with
 * isRewarded set to true, and a FullscreenBidAdapterDelegate owns the load, readiness, show and
 * destroy logic. An inner listener translates the ad's callbacks into rewarded callbacks. Unlike
 * the interstitial version, it grants the configured reward when playback completes.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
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

/** VAST-backed rewarded adapter. Delegates load/show and ad state to the shared fullscreen bid adapter delegate. */
internal class VastBidRewarded(
    context: Context,
    adm: String,
    vastWebView: VastWebView,
    playerConfig: PlayerConfig?,
    omidCreativeInfo: OmidCreativeInfo,
    private val reward: CloudXReward,
    private val listener: CloudXRewardedAdapterListener,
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
            isRewarded = true,
            omidCreativeInfo = omidCreativeInfo,
            listener = engineListener,
            rendererTelemetry = rendererTelemetry,
        )
    },
) : CloudXRewardedAdapter() {
    // The listener is created before delegate is assigned, so it looks up delegate only when a
    // callback fires. The bid TTL, receive time and deadline check pass through unchanged.
    private val delegate = FullscreenBidAdapterDelegate(
        rendererTelemetry = rendererTelemetry,
        fullscreenAd = createFullscreenAd(createFullscreenAdListener()),
        leakMetricName = "fullscreen_rewarded_leak",
        ttl = ttl,
        timeProviderService = timeProviderService,
        bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
        deadlineEnforced = deadlineEnforced,
    )

    /** Maps shared engine callbacks to CloudX rewarded callbacks, including reward delivery on completion. */
    private fun createFullscreenAdListener(): FullscreenAd.Listener = object : FullscreenAd.Listener {
        // The terminal and loaded marks are set before listener.onAdLoaded, so any re-entrant call
        // from the listener sees them.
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

        // The loaded flag is cleared before onAdHidden, mirroring the order in onLoad.
        override fun onHide() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdHidden()
        }

        // Completion marks the delegate terminal but leaves the loaded flag set; only onHide and
        // the error paths clear it. The reward-earned event is tracked before onUserRewarded, and
        // the same reward object is passed on every call.
        override fun onComplete() {
            delegate.markTerminalDelivered()
            rendererTelemetry.track("fullscreen_reward_earned")
            listener.onUserRewarded(reward)
        }

        override fun onImpression() {
            listener.onAdImpression()
        }

        override fun onLoadError() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(rendererPresentationError())
        }

        // Show failures are tracked under a rewarded-specific name, then reported with the same
        // generic error as load failures.
        override fun onShowError() {
            rendererTelemetry.track("fullscreen_rewarded_present_failed")
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(rendererPresentationError())
        }
    }

    override fun load(params: CloudXAdapterLoadParams) {
        delegate.load()
    }

    override fun isAdReady(): Boolean = delegate.isAdReady()

    // A null result means delegate.show raised no error here. A non-null code is converted with
    // toCloudXError and delivered through onAdError.
    override fun show(params: CloudXAdapterShowParams) {
        delegate.show(params.activity)?.let { code ->
            listener.onAdError(code.toCloudXError())
        }
    }

    override fun destroy() {
        delegate.destroy()
    }
}
