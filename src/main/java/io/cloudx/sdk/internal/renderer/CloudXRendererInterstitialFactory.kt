/*
 * Turns a cached bid's markup into an interstitial adapter and picks the renderer by creative
 * type. For HTML and VAST it first builds the matching WebView and times that construction with a
 * fresh TimeProviderService. It reports the elapsed milliseconds to telemetry, then hands the
 * WebView, listener, TTL and deadline inputs to the adapter. One telemetry object and an OMID
 * creative info built from the bid id and advertiser domains go to the WebView or the adapter, so
 * both report through the same source. NATIVE creatives are rejected by throwing.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.mraid.MraidBidInterstitial
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.VastBidInterstitial
import io.cloudx.sdk.internal.renderer.vast.VastWebView
import kotlin.time.Duration

/**
 * Renderer integration point (interstitial placements).
 *
 * Builds the in-app adapter for a cached CloudX bid based on creativeType:
 *  - HTML -> MraidBidInterstitial
 *  - VAST -> VastBidInterstitial
 *  - NATIVE -> unsupported on interstitial placements
 */
internal object CloudXRendererInterstitialFactory {

    /**
     * Each call builds a new WebView and adapter, and nothing is cached here. ttl,
     * bidReceivedAtElapsedRealtime and deadlineEnforced pass through unchanged, and
     * deadlineEnforced defaults to a lambda that always returns true.
     */
    fun create(
        context: Context,
        adm: String,
        listener: CloudXInterstitialAdapterListener,
        creativeType: CreativeType,
        playerConfig: PlayerConfig?,
        ttl: Duration = DEFAULT_BID_TTL,
        bidReceivedAtElapsedRealtime: Long? = null,
        deadlineEnforced: () -> Boolean = { true },
        telemetry: RendererTelemetry,
        bidId: String? = null,
        adomain: List<String>? = null,
    ): CloudXInterstitialAdapter {
        logger.d("Creating interstitial adapter with creativeType=$creativeType")
        val rendererTelemetry = telemetry
        // The when is an expression over the enum, so it must stay exhaustive; a new CreativeType
        // value will not compile until it gets a branch here.
        return when (creativeType) {
            CreativeType.HTML -> {
                val started = TimeProviderService()
                // Uptime is read just before the WebView is built, so the tracked value covers
                // only its construction.
                val startedMs = started.uptimeMillis()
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
                // A reading of 1000 ms before and 1012 ms after gives 12; coerceAtLeast(0) keeps
                // the reported value from ever being negative.
                rendererTelemetry.track(
                    "renderer_webview_create_ms",
                    value = (started.uptimeMillis() - startedMs).coerceAtLeast(0),
                )
                // The adapter gets its own TimeProviderService, separate from the one used for
                // timing. resolveCloseButtonDelay receives null when playerConfig is null.
                MraidBidInterstitial(
                    context = context,
                    adm = adm,
                    mraidWebView = webView,
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                    closeButtonDelay = resolveCloseButtonDelay(playerConfig?.closeDelay),
                    timeProviderService = TimeProviderService(),
                    ttl = ttl,
                    bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
                    deadlineEnforced = deadlineEnforced,
                )
            }

            CreativeType.VAST -> {
                val started = TimeProviderService()
                val startedMs = started.uptimeMillis()
                // Unlike the HTML path, the timing provider here is also the WebView's time source
                // and, below, the adapter's.
                val vastWebView = VastWebView(
                    context = context,
                    rendererTelemetry = rendererTelemetry,
                    timeProvider = started,
                )
                rendererTelemetry.track(
                    "renderer_webview_create_ms",
                    value = (started.uptimeMillis() - startedMs).coerceAtLeast(0),
                )
                // The VAST adapter takes the whole playerConfig, while the HTML path reads only
                // closeDelay. It receives the OMID info directly because VastWebView is built
                // without it.
                VastBidInterstitial(
                    context = context,
                    adm = adm,
                    vastWebView = vastWebView,
                    playerConfig = playerConfig,
                    omidCreativeInfo = OmidCreativeInfo(
                        bidId,
                        OmidSessionFactory.contentUrlFromAdomain(adomain)
                    ),
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                    timeProviderService = started,
                    ttl = ttl,
                    bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
                    deadlineEnforced = deadlineEnforced,
                )
            }

            // error() throws IllegalStateException, so callers must keep NATIVE bids away from
            // interstitial placements.
            CreativeType.NATIVE -> error(
                "CloudX NATIVE creative on an interstitial placement -- not renderable"
            )
        }
    }
}
