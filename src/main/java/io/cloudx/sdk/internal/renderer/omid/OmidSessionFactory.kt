/*
 * Builds OMID measurement sessions for an HTML display creative or a native video ad shown in a
 * WebView, and returns null instead of throwing at the first step that fails. Both builders first
 * ask OmidManager to activate the SDK, which works only on the main thread, and to hand over its
 * cached Partner; the video builder also needs the OMID JS and at least one usable HTTPS
 * verification script. Each builder then goes through configuration, context, session, view
 * registration and start, and events, in that order. Every failure is logged, and most also record
 * a telemetry event. Once a session object exists, any later failure calls finish on it before
 * returning.
 */
package io.cloudx.sdk.internal.renderer.omid

import android.webkit.WebView
import com.iab.omid.library.cloudxio.adsession.AdEvents
import com.iab.omid.library.cloudxio.adsession.AdSession
import com.iab.omid.library.cloudxio.adsession.AdSessionConfiguration
import com.iab.omid.library.cloudxio.adsession.AdSessionContext
import com.iab.omid.library.cloudxio.adsession.CreativeType
import com.iab.omid.library.cloudxio.adsession.ImpressionType
import com.iab.omid.library.cloudxio.adsession.Owner
import com.iab.omid.library.cloudxio.adsession.VerificationScriptResource
import com.iab.omid.library.cloudxio.adsession.media.MediaEvents
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.vast.VastVerification
import java.net.URL

/** Builds OMID **session** configuration, context, and ad events from verification inputs. */
internal object OmidSessionFactory {

    private val logger = CXLogger.forComponent("OmidSessionFactory")

    /** Derives [ImpressionType] from whether the ad is fullscreen. */
    fun htmlImpressionType(isFullscreen: Boolean): ImpressionType =
        if (isFullscreen) ImpressionType.BEGIN_TO_RENDER else ImpressionType.ONE_PIXEL

    /**
     * Derives the OMID `contentUrl` from an advertiser domain list.
     * Uses the first non-blank entry. Prepends `https://` if no scheme is present.
     * Returns null if [adomain] is null or contains no usable domain.
     */
    fun contentUrlFromAdomain(adomain: List<String>?): String? {
        // Blank and empty entries are skipped, so ["", "  ", "shop.test"] gives "shop.test", while
        // null, an empty list or an all-blank list returns null.
        val host = adomain?.firstNotNullOfOrNull { it.takeIf { s -> s.isNotBlank() } }
            ?: return null
        return if (host.contains("://")) host
        else "https://$host"
    }

    private fun isLoopbackHttp(rawUrl: String): Boolean {
        return try {
            val url = URL(rawUrl)
            val protocol = url.protocol
            if (!protocol.equals("http", ignoreCase = true)) return false
            val host = url.host.lowercase()
            host in setOf("localhost", "127.0.0.1", "::1", "[::1]")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Creates an application-managed HTML display session.
     *
     * Returns null on any failure (logs and tracks telemetry).
     */
    fun htmlSession(
        webView: WebView,
        isFullscreen: Boolean,
        creativeInfo: OmidCreativeInfo,
        omidManager: OmidManager,
        telemetry: RendererTelemetry,
    ): OmidAdSession? {
        // Activation returns false off the main thread, so calling this builder from a background
        // thread always yields null.
        if (!omidManager.activateIfNeeded()) {
            telemetry.track("method_renderer_omid_activation_failed")
            logger.e("[OMID] Cannot create HTML session; activation failed")
            return null
        }
        val partner = omidManager.partner() ?: run {
            telemetry.track("method_renderer_omid_partner_missing")
            logger.e("[OMID] Cannot create HTML session; partner missing")
            return null
        }

        // A fullscreen ad counts as an impression once it begins to render; any other ad uses
        // ONE_PIXEL, meaning at least one pixel has to be on screen.
        val impressionType = htmlImpressionType(isFullscreen)

        // The native app owns impression events, and the media owner is NONE because a display
        // creative sends no media events.
        val config = try {
            // isolateVerificationScripts=true for HTML
            AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.HTML_DISPLAY,
                impressionType,
                Owner.NATIVE,
                Owner.NONE,
                true,
            )
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_configuration_failed")
            logger.e("[OMID] Configuration failed: ${e.message}")
            return null
        }

        val context = try {
            // The context takes only the partner and the WebView, not the OMID JS, so the
            // creative's HTML must already carry the script, as OmidManager.injectOmidJsIntoHtml
            // adds it.
            AdSessionContext.createHtmlAdSessionContext(
                partner,
                webView,
                creativeInfo.contentUrl,
                creativeInfo.bidId,
            )
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_context_failed")
            logger.e("[OMID] Context failed: ${e.message}")
            return null
        }

        val adSession = try {
            AdSession.createAdSession(config, context)
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_session_failed")
            logger.e("[OMID] Session creation failed: ${e.message}")
            return null
        }

        // If registering or starting fails, finish ends the session so it does not stay open.
        // Errors thrown by finish itself are swallowed, so the method still returns null.
        try {
            adSession.registerAdView(webView)
            adSession.start()
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_session_failed")
            logger.e("[OMID] registerAdView/start failed: ${e.message}")
            try { adSession.finish() } catch (_: Exception) {}
            return null
        }

        // AdEvents is created after start here; in the video builder it is created before start,
        // and either order is accepted.
        val adEvents = try {
            AdEvents.createAdEvents(adSession)
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_ad_events_failed")
            logger.e("[OMID] AdEvents creation failed: ${e.message}")
            try { adSession.finish() } catch (_: Exception) {}
            return null
        }

        // A failed loaded() call only logs a warning, and the session is still returned because it
        // has already started.
        try {
            adEvents.loaded()
        } catch (e: Exception) {
            logger.w("[OMID] loaded() event warning: ${e.message}")
        }

        logger.d("[OMID] HTML session started (impressionType=$impressionType, owner=native)")
        return OmidAdSession(
            adSession = adSession,
            adEvents = adEvents,
            telemetry = telemetry,
        )
    }

    /**
     * Creates a video (native) session with [MediaEvents].
     *
     * impressionType is always BEGIN_TO_RENDER.
     *
     * Returns null on any failure (logs and tracks telemetry).
     */
    fun videoSession(
        webView: WebView,
        verifications: List<VastVerification>,
        creativeInfo: OmidCreativeInfo,
        omidManager: OmidManager,
        telemetry: RendererTelemetry,
    ): OmidAdSession? {
        if (!omidManager.activateIfNeeded()) {
            telemetry.track("method_renderer_omid_activation_failed")
            logger.e("[OMID] Cannot create video session; activation failed")
            return null
        }
        val partner = omidManager.partner() ?: run {
            telemetry.track("method_renderer_omid_partner_missing")
            logger.e("[OMID] Cannot create video session; partner missing")
            return null
        }
        // A native video context receives the OMID script as a string rather than reading it from
        // the page, so a missing asset stops the session.
        val js = omidManager.omidJavaScript()
        if (js.isNullOrEmpty()) {
            // The extra "omid_js_missing" argument separates this case from a context creation
            // exception, which is tracked under the same event name.
            telemetry.track("method_renderer_omid_context_failed", "omid_js_missing")
            logger.e("[OMID] Cannot create video session; OMID JS missing")
            return null
        }

        // The result is empty when every entry is non-HTTPS or malformed, and the video then plays
        // without an OMID session.
        val verificationResources = toVerificationScriptResources(verifications)
        if (verificationResources.isEmpty()) {
            telemetry.track("renderer_omid_video_no_verification")
            logger.w("[OMID] No usable AdVerifications resource; skipping video session")
            return null
        }

        // Both owners are NATIVE because the app itself reports impression and playback events
        // rather than a script in the creative.
        val config = try {
            // isolateVerificationScripts=true for video
            AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.VIDEO,
                ImpressionType.BEGIN_TO_RENDER,
                Owner.NATIVE,
                Owner.NATIVE,
                true,
            )
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_configuration_failed")
            logger.e("[OMID] Video configuration failed: ${e.message}")
            return null
        }

        val context = try {
            AdSessionContext.createNativeAdSessionContext(
                partner,
                js,
                verificationResources,
                creativeInfo.contentUrl,
                creativeInfo.bidId,
            )
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_context_failed")
            logger.e("[OMID] Video context failed: ${e.message}")
            return null
        }

        val adSession = try {
            AdSession.createAdSession(config, context)
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_session_failed")
            logger.e("[OMID] Video session creation failed: ${e.message}")
            return null
        }

        // MediaEvents must be created before the session starts, because OMID rejects creating
        // them on a session that has already started. That is why both event objects come before
        // registerAdView and start in this builder.
        val mediaEvents = try {
            MediaEvents.createMediaEvents(adSession)
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_media_events_failed", "create")
            logger.e("[OMID] MediaEvents creation failed: ${e.message}")
            try { adSession.finish() } catch (_: Exception) {}
            return null
        }

        val adEvents = try {
            AdEvents.createAdEvents(adSession)
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_ad_events_failed")
            logger.e("[OMID] Video AdEvents creation failed: ${e.message}")
            try { adSession.finish() } catch (_: Exception) {}
            return null
        }

        try {
            adSession.registerAdView(webView)
            adSession.start()
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_session_failed")
            logger.e("[OMID] Video registerAdView/start failed: ${e.message}")
            try { adSession.finish() } catch (_: Exception) {}
            return null
        }

        logger.d("[OMID] Video session started (impressionType=begin_to_render, owners=native)")
        return OmidAdSession(
            adSession = adSession,
            adEvents = adEvents,
            mediaEvents = mediaEvents,
            telemetry = telemetry,
        )
    }

    /**
     * Converts [VastVerification] entries to OMID [VerificationScriptResource] instances.
     * Only HTTPS resources are accepted; invalid entries are skipped with a warning.
     */
    internal fun toVerificationScriptResources(verifications: List<VastVerification>): List<VerificationScriptResource> =
        verifications.mapNotNull { v ->
            if (!v.jsResourceUrl.startsWith("https://", ignoreCase = true)) {
                logger.w("[OMID] Skipping non-HTTPS verification resource")
                return@mapNotNull null
            }
            try {
                // The URL constructor can still throw on malformed text after the prefix check,
                // and the catch below turns that into a skipped entry.
                val url = URL(v.jsResourceUrl)
                val vendor = v.vendor
                val params = v.verificationParameters
                // Both vendor and parameters must be present to use the parameterised form. If
                // only one is present, the resource is created from the URL alone and the vendor
                // is not passed on.
                if (vendor != null && params != null) {
                    VerificationScriptResource.createVerificationScriptResourceWithParameters(
                        vendor,
                        url,
                        params,
                    )
                } else {
                    VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url)
                }
            } catch (e: Exception) {
                logger.w("[OMID] Skipping invalid verification resource: ${e.message}")
                null
            }
        }
}
