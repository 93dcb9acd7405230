/*
 * Turns a cached bid's markup into a rewarded adapter, picks the renderer by creative type and
 * attaches the reward. The player config's reward policy is checked against the creative type
 * before anything is built, so if that check throws, no WebView is created. HTML and VAST then
 * follow the same steps: they time WebView construction, report it to telemetry, and hand the
 * WebView, reward, listener, TTL and deadline inputs to the adapter. NATIVE throws.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.mraid.MraidBidRewarded
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.VastBidRewarded
import io.cloudx.sdk.internal.renderer.vast.VastWebView
import kotlin.time.Duration

/**
 * Renderer integration point (rewarded placements).
 *
 * Builds the in-app adapter for a cached CloudX bid based on creativeType:
 *  - HTML -> MraidBidRewarded
 *  - VAST -> VastBidRewarded
 *  - NATIVE -> unsupported on rewarded placements
 */
internal object CloudXRendererRewardedFactory {

    /**
     * bidTtlSeconds is a Duration passed through as the adapter's ttl. deadlineEnforced defaults
     * to a lambda that always returns true, and each call builds a fresh WebView and adapter.
     */
    fun create(
        context: Context,
        adm: String,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        creativeType: CreativeType,
        playerConfig: PlayerConfig?,
        bidTtlSeconds: Duration = DEFAULT_BID_TTL,
        bidReceivedAtElapsedRealtime: Long? = null,
        deadlineEnforced: () -> Boolean = { true },
        telemetry: RendererTelemetry,
        bidId: String? = null,
        adomain: List<String>? = null,
    ): CloudXRewardedAdapter {
        logger.d("Creating rewarded adapter with creativeType=$creativeType")
        // The same telemetry instance reaches the WebView and the adapter, so construction timing
        // and adapter events land in one place.
        val rendererTelemetry = telemetry

        // Validate the reward policy from the player config against the creative type.
        checkRewardPolicy(creativeType, playerConfig?.rewardPolicy)

        // The when is an exhaustive expression over CreativeType, so adding an enum value requires
        // a branch here.
        return when (creativeType) {
            CreativeType.HTML -> {
                val started = TimeProviderService()
                val startedMs = started.uptimeMillis()
                // Rewarded HTML passes the INTERSTITIAL MRAID placement type, the same value the
                // interstitial factory uses.
                val webView = MraidWebView(
                    context = context,
                    placementType = MraidPlacementType.INTERSTITIAL,
                    externalLinkHandler = ExternalLinkHandlerImpl(context),
                    rendererTelemetry = rendererTelemetry,
                    omidCreativeInfo = OmidCreativeInfo(
                        bidId,
                        OmidSessionFactory.contentUrlFromAdomain(adomain)
                    ),
                )
                // Only WebView construction time is reported, clamped at 0; readings of 500 and
                // 507 give 7.
                rendererTelemetry.track(
                    "renderer_webview_create_ms",
                    value = (started.uptimeMillis() - startedMs).coerceAtLeast(0),
                )
                // resolveCloseButtonDelay receives null when playerConfig is null. The adapter
                // gets a TimeProviderService separate from the one that timed the WebView.
                MraidBidRewarded(
                    context = context,
                    adm = adm,
                    mraidWebView = webView,
                    reward = reward,
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                    closeButtonDelay = resolveCloseButtonDelay(playerConfig?.closeDelay),
                    timeProviderService = TimeProviderService(),
                    ttl = bidTtlSeconds,
                    bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
                    deadlineEnforced = deadlineEnforced,
                )
            }

            CreativeType.VAST -> {
                val started = TimeProviderService()
                val startedMs = started.uptimeMillis()
                // The timing provider is reused as the WebView's time source and, below, as the
                // adapter's.
                val vastWebView = VastWebView(
                    context = context,
                    rendererTelemetry = rendererTelemetry,
                    timeProvider = started,
                )
                rendererTelemetry.track(
                    "renderer_webview_create_ms",
                    value = (started.uptimeMillis() - startedMs).coerceAtLeast(0),
                )
                // The VAST adapter gets the full playerConfig and the OMID info, whereas the HTML
                // branch gives the OMID info to the WebView.
                VastBidRewarded(
                    context = context,
                    adm = adm,
                    vastWebView = vastWebView,
                    playerConfig = playerConfig,
                    omidCreativeInfo = OmidCreativeInfo(
                        bidId,
                        OmidSessionFactory.contentUrlFromAdomain(adomain)
                    ),
                    reward = reward,
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                    timeProviderService = started,
                    ttl = bidTtlSeconds,
                    bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
                    deadlineEnforced = deadlineEnforced,
                )
            }

            // This throws IllegalStateException, and it is reached only after checkRewardPolicy
            // has returned normally for NATIVE with the given policy.
            CreativeType.NATIVE -> error(
                "CloudX NATIVE creative on a rewarded placement -- not renderable"
            )
        }
    }
}
