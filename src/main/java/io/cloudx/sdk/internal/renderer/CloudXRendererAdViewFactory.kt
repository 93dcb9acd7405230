/*
 * Chooses the ad surface from the creative type. In both the HTML and VAST branches, a web view is
 * built first and the time its constructor takes is reported. That web view is then handed to a
 * banner adapter that takes the raw server markup. The HTML branch shares its link handler and
 * placement between the web view and the banner. The VAST branch turns the requested dp size into
 * pixels before building its banner.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.mraid.MraidBidBanner
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.VastBidBanner
import io.cloudx.sdk.internal.renderer.vast.VastWebView

import kotlin.math.roundToInt

/**
 * Builds the banner [CloudXAdViewAdapter] for a renderer-served creative: an MRAID HTML
 * surface ([MraidBidBanner]) for [CreativeType.HTML], a VAST player surface ([VastBidBanner])
 * for [CreativeType.VAST]. Native creatives cannot be shown on a banner placement and throw.
 */
internal object CloudXRendererAdViewFactory {

  /**
   * @param advertisingIdProvider used by the HTML surface; the application-wide instance when null.
   * @param adViewSize banner size in dp; the display size is used when null.
   * @param cloudXAdCid creative id passed to the OMID session.
   */
  fun create(
    context: Context,
    serverData: String,
    adViewListener: CloudXAdViewAdapterListener,
    creativeType: CreativeType,
    playerConfig: PlayerConfig? = null,
    adViewSize: CloudXAdViewSize? = null,
    advertisingIdProvider: AdvertisingIdProvider? = null,
    rendererTelemetry: RendererTelemetry,
    cloudXAdCid: String? = null,
    adomain: List<String>? = null,
    omidInlineVideoEnabled: Boolean = false,
    inlineVideoMuteEnabled: Boolean,
  ): CloudXAdViewAdapter {
    logger.d("Creating banner adapter with creativeType=$creativeType")
    return when (creativeType) {
      CreativeType.HTML -> {
        // One handler instance goes to both the web view and the banner, so link opens from either
        // side go through the same object.
        val externalLinkHandler = ExternalLinkHandlerImpl(context)
        // The same INLINE value is given to the web view and the banner, so both treat the
        // creative as an inline placement.
        val placement = MraidPlacementType.INLINE
        // The provider is read just before and just after the web view constructor, so the tracked
        // span covers only that construction.
        val before = TimeProviderService()
        val setupStartedAtUptimeMs = before.uptimeMillis()
        val webView = MraidWebView(
          context = context,
          placementType = placement,
          externalLinkHandler = externalLinkHandler,
          rendererTelemetry = rendererTelemetry,
          omidCreativeInfo = OmidCreativeInfo(
            cloudXAdCid,
            contentUrl = OmidSessionFactory.contentUrlFromAdomain(adomain),
          ),
          inlineVideoMuteEnabled = inlineVideoMuteEnabled,
        )
        // Time spent creating the WebView, never negative.
        rendererTelemetry.track(
          "renderer_webview_create_ms",
          value = (before.uptimeMillis() - setupStartedAtUptimeMs).coerceAtLeast(minimumValue = 0L),
        )
        // The banner takes the web view built above rather than creating its own.
        MraidBidBanner(
          context = context,
          placementType = placement,
          adm = serverData,
          adapterListener = adViewListener,
          mraidWebView = webView,
          advertisingIdProvider = advertisingIdProvider ?: AdvertisingIdProvider.instance(context),
          rendererTelemetry = rendererTelemetry,
          externalLinkHandler = externalLinkHandler,
        )
      }

      CreativeType.VAST -> {
        val before = TimeProviderService()
        val setupStartedAtUptimeMs = before.uptimeMillis()
        // fullscreen is false because this surface sits inside a banner.
        val webView = VastWebView(
          context,
          rendererTelemetry,
          fullscreen = false,
        )
        // This branch reports under the same metric name as the HTML branch, and the clamp keeps
        // the value at zero or above.
        rendererTelemetry.track(
          "renderer_webview_create_ms",
          value = (before.uptimeMillis() - setupStartedAtUptimeMs).coerceAtLeast(minimumValue = 0L),
        )

        // This is built after the timing read, so it does not count toward the tracked creation
        // time.
        val omidCreativeInfo = OmidCreativeInfo(
          cloudXAdCid,
          contentUrl = OmidSessionFactory.contentUrlFromAdomain(adomain),
        )

        // A size in dp is scaled by density and rounded. For example, a width of 320 dp at density
        // 2.75 gives 880 px.
        val widthPx = if (adViewSize != null) {
          (adViewSize.w * context.resources.displayMetrics.density).roundToInt()
        } else {
          // With no size given, the full display width in pixels is used as is.
          context.resources.displayMetrics.widthPixels
        }
        val heightPx = if (adViewSize != null) {
          (adViewSize.h * context.resources.displayMetrics.density).roundToInt()
        } else {
          context.resources.displayMetrics.heightPixels
        }

        // Only this branch passes omidInlineVideoEnabled; the HTML branch does not use it.
        VastBidBanner(
          context = context,
          adm = serverData,
          adapterListener = adViewListener,
          webView = webView,
          playerConfig = playerConfig,
          omidCreativeInfo = omidCreativeInfo,
          rendererTelemetry = rendererTelemetry,
          widthPx = widthPx,
          heightPx = heightPx,
          omidInlineVideoEnabled = omidInlineVideoEnabled,
        )
      }

      // error() throws IllegalStateException, so the caller receives no adapter.
      CreativeType.NATIVE -> error("CloudX NATIVE creative on a banner placement -- not renderable")
    }
  }
}
