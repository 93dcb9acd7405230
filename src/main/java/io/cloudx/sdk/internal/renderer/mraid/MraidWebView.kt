/*
 * Renders MRAID ad markup in a WebView and reports, as a suspending result, whether the page
 * loaded. Each loadHtml call runs on the main thread and first swaps in fresh document-start
 * scripts: the MRAID runtime, plus a mute script for inline placements. It then loads the wrapped,
 * OMID-injected HTML and waits on the client's state flows until the page finishes or fails.
 * Messages from the page reach the MraidBridge through a web message listener. destroy tears down
 * the mute interface, scripts, OMID session and base view once; afterwards runJavaScript does
 * nothing.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import android.view.View

import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.BaseWebView
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.installRendererTouchTracking
import io.cloudx.sdk.internal.renderer.loadDataWithDefaultBaseUrl
import io.cloudx.sdk.internal.renderer.wrapMarkupAsHtmlDocument
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * Renderer-owned MRAID document-start injection, OMID lifecycle, and typed MRAID bridge registration.
 */
internal class MraidWebView(
    context: Context,
    private val placementType: MraidPlacementType,
    externalLinkHandler: ExternalLinkHandler,
    private val touchTracker: RendererTouchTracker = RendererTouchTracker(),
    private val mraidJavaScriptBuilder: MraidJavaScriptBuilder = MraidJavaScriptBuilder(context),
    rendererTelemetry: RendererTelemetry,
    omidCreativeInfo: OmidCreativeInfo,
    private val inlineVideoMuteEnabled: Boolean = true,
) : BaseWebView(context) {
    private val logger = CXLogger.forComponent(TAG)
    private val documentStartScripts = DocumentStartScriptRegistry()
    private var inlineVideoMuteBridge: InlineVideoMuteBridge? = null
    /**
     * Only interstitial placements are reported to OMID as fullscreen; every other placement type
     * is treated as non-fullscreen.
     */
    private val omid = MraidOmidController(
        isFullscreen = placementType == MraidPlacementType.INTERSTITIAL,
        creativeInfo = omidCreativeInfo,
        omidManager = OmidManager.instance(context),
        sessionFactory = OmidSessionFactory,
        telemetry = rendererTelemetry,
    )
    override val omidFlushDelayMs = if (placementType == MraidPlacementType.INTERSTITIAL) {
        3000L
    } else {
        1000L
    }
    /**
     * The client is handed this::destroy so it can tear the view down itself; this is harmless
     * because destroy ignores repeat calls.
     */
    private val webViewClientImpl = MraidWebViewClient(
        logger = logger,
        externalLinkHandler = externalLinkHandler,
        touchTracker = touchTracker,
        destroyUnusableWebView = this::destroy,
        rendererTelemetry = rendererTelemetry,
    )

    /**
     * These are the client's own flows, the same ones loadHtml waits on, so observers see
     * identical state.
     */
    val isPageLoaded = webViewClientImpl.isPageLoaded
    val hasUnrecoverableError = webViewClientImpl.hasUnrecoverableError
    val lastLoadError = webViewClientImpl.lastLoadError
    val clickthroughEvent = webViewClientImpl.clickthroughEvent

    /**
     * Set once by destroy; it makes later destroy calls return early and turns runJavaScript into
     * a no-op.
     */
    private var isDestroyed = false

    init {
        // Hide scrollbars
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        setHorizontalScrollBarEnabled(false)
        setVerticalScrollBarEnabled(false)

        // Pop-up windows and file or content access are off, while media may play without a user
        // gesture so creatives can start playback on their own.
        with(settings) {
            setSupportZoom(false)
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = false
        }

        // Transparent background
        setBackgroundColor(android.graphics.Color.TRANSPARENT)

        // Touch tracking for click detection.
        installRendererTouchTracking(touchTracker)

        webViewClient = webViewClientImpl

        // The JavaScript interface name must match the one destroy removes; it is only added for
        // inline placements with muting enabled.
        if (shouldInstallInlineVideoMute(placementType, inlineVideoMuteEnabled)) {
            val bridge = InlineVideoMuteBridge(rendererTelemetry)
            addJavascriptInterface(bridge, "clxInlineVideoMute")
            inlineVideoMuteBridge = bridge
        }

        visibility = View.GONE
    }

    fun addOmidFriendlyObstruction(
        view: View,
        purpose: FriendlyObstructionPurpose = FriendlyObstructionPurpose.CLOSE_AD,
        reason: String = "SDK close button HTML",
    ) {
        omid.addFriendlyObstruction(view, purpose, reason)
    }

    private fun installDocumentStartScripts(
        advertisingId: String,
        lat: Boolean,
    ): DocumentStartScriptRegistration? {
        // A null return is turned by loadHtml into a DocumentStartScriptUnsupported failure, so no
        // markup is loaded without the runtime.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            logger.e("DOCUMENT_START_SCRIPT unsupported; MRAID renderer requires document-start injection")
            return null
        }

        logger.d("Installing MRAID runtime with document-start script injection")
        // Handlers are collected as they are added so a partial install can be rolled back in the
        // catch block.
        val installed = ArrayList<ScriptHandler>()
        return try {
            installed += WebViewCompat.addDocumentStartJavaScript(
                this,
                mraidJavaScriptBuilder.build(
                    placementType = placementType,
                    supportsInlineVideo = true,
                    advertisingId = advertisingId,
                    lat = lat,
                ),
                MRAID_ALLOWED_ORIGINS,
            )

            // Same condition as in init, so the mute script is only injected when its matching
            // interface was registered.
            if (shouldInstallInlineVideoMute(placementType, inlineVideoMuteEnabled)) {
                installed += WebViewCompat.addDocumentStartJavaScript(
                    this,
                    InlineVideoMuteJavaScript.SCRIPT,
                    InlineVideoMuteJavaScript.ALLOWED_ORIGINS,
                )
            }

            DocumentStartScriptRegistration(installed)
        } catch (e: Exception) {
            // If the mute script fails after the MRAID script succeeded, the MRAID handler is
            // removed here; errors during removal are swallowed so the original failure is what
            // gets logged.
            installed.forEach { duplicate -> runCatching { duplicate.remove() } }
            logger.e("Failed to install MRAID document-start script", e)
            null
        }
    }

    fun registerBridge(bridge: MraidBridge) {
        // Only main-frame messages from the app-assets origin are forwarded; messages with null
        // data are dropped.
        WebViewCompat.addWebMessageListener(
            this,
            "CloudXMRAIDBridge",
            setOf("https://appassets.androidplatform.net"),
        ) { _, message, _, isMainFrame, _ ->
            if (!isMainFrame) {
                logger.w("Ignoring MRAID bridge message from subframe")
                return@addWebMessageListener
            }
            message.data?.let(bridge::postMessage)
        }
    }

    fun runJavaScript(js: String) {
        // Prevents evaluating script on a WebView that has already been destroyed.
        if (isDestroyed) return
        evaluateJavascript(js, null)
    }

    fun wasTouched(): Boolean =
        touchTracker.wasTouched()

    fun fireOmidImpression() {
        omid.fireImpression()
    }

    fun millisSinceLastTouch(): Long? =
        touchTracker.millisSinceLastTouch()

    /**
     * All WebView work is moved to Dispatchers.Main; the coroutine suspends until the page either
     * loads or reports an unrecoverable error.
     */
    suspend fun loadHtml(
        html: String,
        advertisingId: String,
        lat: Boolean,
    ): CXResult<Unit> = coroutineScope {
        withContext(Dispatchers.Main) {
            // Removing the previous registration first keeps repeated loads from stacking several
            // MRAID runtimes in one document.
            documentStartScripts.remove()
            val registration = installDocumentStartScripts(
                advertisingId = advertisingId,
                lat = lat,
            ) ?: return@withContext RendererError.DocumentStartScriptUnsupported(TAG)
                .toCloudXError()
                .toFailure()
            documentStartScripts.replace(registration)

            try {
                // The markup is wrapped into a full document before OMID injects its script, and
                // load state is reset before navigation so stale flags from an earlier load cannot
                // end the wait early.
                val wrappedHtml = wrapMarkupAsHtmlDocument(html)
                // Reset load state before the new navigation.
                webViewClientImpl.markPageLoadStarted()
                loadDataWithDefaultBaseUrl(omid.injectInto(wrappedHtml))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.e("Failed to load HTML: $e")
                return@withContext RendererError.LoadCallFailed(TAG, e)
                    .toCloudXError()
                    .toFailure()
            }

            // The first combined pair with either flag set ends the wait, and only the loaded flag
            // picks the branch: (false,false) keeps waiting, (true,true) succeeds, and
            // (false,true) fails.
            combine(
                webViewClientImpl.isPageLoaded,
                webViewClientImpl.hasUnrecoverableError,
            ) { loaded, hasUnrecoverableError ->
                loaded to hasUnrecoverableError
            }.first { (loaded, hasUnrecoverableError) -> loaded || hasUnrecoverableError }
                .first
                .let { loaded ->
                    if (loaded) {
                        omid.onPageFinished(this@MraidWebView)
                        Unit.toSuccess()
                    } else {
                        // A specific error recorded by the client wins; otherwise a generic
                        // UnrecoverableWebViewError is returned.
                        val error =
                            webViewClientImpl.lastLoadError.value
                                ?: RendererError.UnrecoverableWebViewError(TAG).toCloudXError()
                        error.toFailure()
                    }
                }
        }
    }

    /**
     * The nested try/finally blocks ensure the OMID session finishes and super.destroy runs even
     * if removing scripts throws.
     */
    override fun destroy() {
        if (isDestroyed) return
        isDestroyed = true
        try {
            try {
                // If removing the interface throws, the error is ignored and the bridge is still
                // detached.
                inlineVideoMuteBridge?.let { bridge ->
                    runCatching { removeJavascriptInterface("clxInlineVideoMute") }
                    bridge.detach()
                }
                inlineVideoMuteBridge = null
                documentStartScripts.remove()
            } catch (e: Exception) {
                logger.e("Failed to remove document-start scripts", e)
            }
        } finally {
            try {
                omid.finish()
            } finally {
                super.destroy()
            }
        }
    }

    companion object {
        const val TAG = "MraidWebView"

        /**
         * Document-start scripts and the bridge listener share this single origin, so pages from
         * any other origin get no MRAID runtime.
         */
        internal val MRAID_ALLOWED_ORIGINS = setOf("https://appassets.androidplatform.net")

        /**
         * Both conditions must hold; for example, an interstitial with muting enabled returns
         * false.
         */
        internal fun shouldInstallInlineVideoMute(
            placementType: MraidPlacementType,
            inlineVideoMuteEnabled: Boolean,
        ): Boolean = placementType == MraidPlacementType.INLINE && inlineVideoMuteEnabled
    }
}
