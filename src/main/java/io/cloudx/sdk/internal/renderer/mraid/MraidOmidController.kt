package io.cloudx.sdk.internal.renderer.mraid

import android.view.View
import android.webkit.WebView

import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose

import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory

/**
 * Orchestrates the Open Measurement (OMID) lifecycle within the MRAID renderer.
 */
internal class MraidOmidController(
    private val isFullscreen: Boolean,
    private val creativeInfo: OmidCreativeInfo,
    private val omidManager: OmidManager,
    private val sessionFactory: OmidSessionFactory,
    private val telemetry: RendererTelemetry
) {

    /**
     * Stays false until injectInto succeeds and gates session creation in onPageFinished.
     */
    private var jsInjected = false
    private var session: OmidAdSession? = null

    /**
     * Does nothing until onPageFinished has created a session, and nothing after finish.
     */
    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, reason: String) {
        session?.addFriendlyObstruction(view, purpose, reason)
    }

    /**
     * Clearing the reference makes later finish, impression and obstruction calls no-ops.
     */
    fun finish() {
        session?.finish()
        session = null
    }

    fun fireImpression() {
        session?.fireImpression()
    }

    /**
     * Injects the OMID JS SDK bundle into the MRAID HTML.
     *
     * After this call, `jsInjected` indicates whether the SDK tag was successfully
     * added to the HTML. If injection failed, no OMID session is created later.
     *
     * @param wrappedHtml The MRAID shell HTML.
     * @return The possibly-augmented HTML.
     */
    fun injectInto(wrappedHtml: String): String {
        val omidInjected =
            omidManager.injectOmidJsIntoHtml(wrappedHtml)
        // Each call overwrites the flag, so a later failed injection blocks session creation.
        jsInjected = omidInjected.injected
        if (!omidInjected.injected) {
            telemetry.track("method_renderer_omid_js_injection_failed")
        }
        return omidInjected.html
    }

    /**
     * Creates the OMID session for this MRAID renderer instance.
     *
     * Sessions are only created when OMID was successfully injected into the creative.
     */
    fun onPageFinished(webView: WebView) {
        if (!jsInjected) {
            return
        }

        // A session is created only here, after the page has loaded with the OMID script in it.
        session = sessionFactory.htmlSession(webView, isFullscreen, creativeInfo, omidManager, telemetry)
    }
}
