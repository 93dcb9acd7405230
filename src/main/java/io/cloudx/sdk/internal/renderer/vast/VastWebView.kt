/*
 * Hosts a VAST video harness and then swaps in end-card documents, revealing each end card only
 * after it proves ready. loadVideoHtml loads the harness and suspends on the client's load and
 * error flows; the play controls then call into the harness's window.__cloudxVast object.
 * loadPreparedEndCardHtml covers the view with a snapshot, calls loadEndCardHtml, polls a
 * readiness script, waits for a visual-state fence and only then removes the cover. Stale async
 * callbacks are dropped by comparing captured values of endCardDocumentId, videoFrameGeneration or
 * creativeReadinessRegistration, and by the isDestroyed flag. The policy setters write into
 * VastWebViewClient, and loadEndCardHtml reads them, so they must be called before the load they
 * should affect.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.accessibility.AccessibilityNodeProvider
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.BaseWebView
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.installRendererTouchTracking
import io.cloudx.sdk.internal.renderer.loadDataWithDefaultBaseUrl
import io.cloudx.sdk.internal.renderer.vast.endcard.VastEndCardController
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * fullscreen only changes omidFlushDelayMs; timeProvider is shared with the touch tracker and the
 * client.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal class VastWebView(
    context: Context,
    rendererTelemetry: RendererTelemetry,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val fullscreen: Boolean = true,
) : BaseWebView(context) {
    companion object {
        const val TAG = "VastWebView"
        const val PLAYABLE_BRIDGE_NAME = "CloudXPlayableBridge"
        private const val PLAYABLE_NATIVE_BRIDGE_NAME = "CloudXPlayableNativeBridge"
        const val MEDIA_PATH_PREFIX = "/cloudx-vast/"

        /**
         * Only the file name is used, so two files with the same name in different directories map
         * to the same URL.
         */
        fun mediaUrlFor(file: File): String = "https://appassets.androidplatform.net/cloudx-vast/${file.name}"
    }

    private val logger = CXLogger.forComponent(TAG)
    /**
     * Fullscreen views wait 3,000 ms before the OMID flush; inline views wait 1,000 ms.
     */
    override val omidFlushDelayMs = if (fullscreen) 3_000L else 1_000L

    /**
     * Attached to this WebView through [installRendererTouchTracking] and
     * shared with [VastWebViewClient].
     */
    private val touchTracker = RendererTouchTracker(timeProvider)

    /**
     * The client gets destroy as a callback so it can tear this view down itself; media requests
     * are served from the cloudx_vast folder in the cache directory.
     */
    private val webViewClientImpl =
        VastWebViewClient(
            logger = logger,
            mediaRequestHandler = VastMediaRequestHandler(File(context.cacheDir, "cloudx_vast")),
            destroyUnusableWebView = this::destroy,
            rendererTelemetry = rendererTelemetry,
            touchTracker = touchTracker,
            timeProvider = timeProvider,
        )

    val isPageLoaded = webViewClientImpl.isPageLoaded
    val hasUnrecoverableError = webViewClientImpl.hasUnrecoverableError
    val companionLoadFailed = webViewClientImpl.companionLoadFailed
    val lastLoadError = webViewClientImpl.lastLoadError
    /**
     * The wrapper is cached against the inner provider's identity so it is rebuilt only when
     * WebView hands out a new provider.
     */
    private var nativeAccessibilityProvider: AccessibilityNodeProvider? = null
    private var ctaAccessibilityProvider: AccessibilityNodeProvider? = null
    /**
     * Saved importantForAccessibility while a snapshot cover is shown; null means there is nothing
     * to restore.
     */
    private var compositionAccessibility: Int? = null
    /**
     * Incremented once per inline end-card load; a FRAME primary load does not change it.
     */
    private var endCardDocumentId = 0L
    private var creativeReadinessBridgeInstalled = false
    /**
     * Bumped on every install and every removal; listener callbacks capture the value and drop
     * work once it has moved on.
     */
    private var creativeReadinessRegistration = 0L
    private var creativeReadinessScript: ScriptHandler? = null
    private var hasVideoDocument = false
    /**
     * Bumped on every video load, end-card load and destroy so an in-flight frame capture can tell
     * it is stale.
     */
    private var videoFrameGeneration = 0
    private var isDestroyed = false
    /**
     * Safe to call repeatedly: after the first call compositionAccessibility is null and the
     * restore is skipped.
     */
    private fun clearEndCardCover() {
        foreground = null
        compositionAccessibility?.let { importantForAccessibility = it }
        compositionAccessibility = null
    }

    private fun isCurrentDocument(documentId: Long): Boolean = !isDestroyed && endCardDocumentId == documentId

    /**
     * Returns true without installing anything when readiness is not required. Otherwise it needs
     * the message listener feature, the document-start script feature and a parsable origin; if
     * any is missing, or registration throws, it marks the companion load failed and returns
     * false, and loadEndCardHtml then stops before loading.
     */
    private fun installCreativeReadinessBridge(documentUrl: String): Boolean {
        if (!webViewClientImpl.requireCreativeReadiness) return true
        val origin = VastWebViewClient.creativeOrigin(documentUrl)
        if (!isBridgeSupported() || origin == null ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        ) {
            webViewClientImpl.failCompanionLoad("Creative readiness document bridge unavailable")
            return false
        }
        // Captured by the listener below so messages arriving after a later install or removal are
        // ignored.
        val registration = ++creativeReadinessRegistration
        return try {
            // Only main-frame messages from the registered origin are accepted; the origin is
            // normalized again and only string messages pass.
            WebViewCompat.addWebMessageListener(this, PLAYABLE_NATIVE_BRIDGE_NAME, setOf(origin)) { _, message, sourceOrigin, isMainFrame, _ ->
                if (isDestroyed || registration != creativeReadinessRegistration || !isMainFrame) return@addWebMessageListener
                val rawOrigin = sourceOrigin.toString()
                if (VastWebViewClient.creativeOrigin(rawOrigin) != origin ||
                    message.type != WebMessageCompat.TYPE_STRING
                ) {
                    return@addWebMessageListener
                }
                // Payloads over 512 characters are dropped.
                val data = message.data?.takeIf { it.length <= 512 } ?: return@addWebMessageListener
                // The client's document generation is read before the async token lookup so the
                // client can reject a ready message that belongs to an earlier document.
                val generation = webViewClientImpl.documentGeneration
                // Reads the token defined by the document-start script below; the client receives
                // it alongside the message data, which carries the same token in its document
                // field.
                evaluateJavascript("window.__cloudxPlayableDocumentToken || null") { token ->
                    if (isDestroyed || registration != creativeReadinessRegistration) return@evaluateJavascript
                    webViewClientImpl.handleDocumentCreativeReady(
                        data,
                        sourceOrigin.toString(),
                        isMainFrame,
                        generation,
                        token,
                    )
                }
            }
            // Set before the script is added so that if addDocumentStartJavaScript throws, the
            // catch block's removal also removes the listener.
            creativeReadinessBridgeInstalled = true
            // In the top frame only, the script builds a token from four random 32-bit values
            // joined by colons and defines it and a frozen bridge as non-writable window
            // properties. The bridge forwards only the string 'ready', wrapped with that token, to
            // the native listener.
            creativeReadinessScript = WebViewCompat.addDocumentStartJavaScript(
                this,
                """(function(){
                if(window!==window.top){return;}
                var nativeBridge=window.$PLAYABLE_NATIVE_BRIDGE_NAME;
                var token=Array.prototype.join.call(crypto.getRandomValues(new Uint32Array(4)),':');
                Object.defineProperty(window,'__cloudxPlayableDocumentToken',{value:token});
                Object.defineProperty(window,'$PLAYABLE_BRIDGE_NAME',{value:Object.freeze({postMessage:function(message){
                    if(message==='ready'){nativeBridge.postMessage(JSON.stringify({document:token,message:message}));}
                }})});
            })();""",
                setOf(origin),
            )
            true
        } catch (exception: Exception) {
            // Undo a partial registration before reporting the failure.
            removeCreativeReadinessBridge()
            logger.w("Creative readiness bridge registration failed", exception)
            webViewClientImpl.failCompanionLoad("Creative readiness bridge registration failed")
            false
        }
    }

    /**
     * Injects a script that reports the first load or error of an img marked data-cloudx-primary
     * through CloudXVASTBridge. Load counts as success only when both natural dimensions are above
     * zero. The call site passes the document's base URL as the token.
     */
    private fun observePrimaryImage(
        html: String,
        token: String,
    ): String {
        // The listeners use the capture phase because load and error events on images do not
        // bubble to the document.
        val observer =
            """<script>(function(){
            function report(img,ok){var bridge=window.CloudXVASTBridge;if(bridge){bridge.postMessage(JSON.stringify({
                event:"companion_primary_image",token:${JSONObject.quote(token)},success:ok,
                width:img.naturalWidth||0,height:img.naturalHeight||0}));}}
            function primary(e){return e.target&&e.target.matches&&e.target.matches('img[data-cloudx-primary]');}
            document.addEventListener('load',function(e){if(primary(e)){report(e.target,e.target.naturalWidth>0&&e.target.naturalHeight>0);}},true);
            document.addEventListener('error',function(e){if(primary(e)){report(e.target,false);}},true);
        })();</script>""".trimIndent()
        // Only a literal lowercase <head> tag without attributes matches; with no match the HTML
        // is unchanged and nothing is ever reported, and every match receives a copy of the
        // script.
        return html.replace("<head>", "<head>$observer")
    }

    /**
     * Injects a script that forwards a postMessage from the iframe marked
     * data-cloudx-primary-script to CloudXVASTBridge, but only when its data has
     * cloudxPrimaryScript set to true; success is reported only when data.success is exactly true.
     */
    private fun observePrimaryScript(
        html: String,
        token: String,
    ): String {
        val observer =
            """<script>(function(){
            window.addEventListener('message',function(e){
                var frame=document.querySelector('iframe[data-cloudx-primary-script]');
                if(!frame||e.source!==frame.contentWindow||!e.data||e.data.cloudxPrimaryScript!==true){return;}
                var bridge=window.CloudXVASTBridge;if(bridge){bridge.postMessage(JSON.stringify({
                    event:"companion_primary_script",token:${JSONObject.quote(token)},success:e.data.success===true}));}
            });
        })();</script>""".trimIndent()
        // Same literal <head> insertion rule as the image observer.
        return html.replace("<head>", "<head>$observer")
    }

    private fun removeCreativeReadinessBridge() {
        // The counter is bumped even when nothing is installed, so pending callbacks from an
        // earlier registration are always dropped.
        creativeReadinessRegistration++
        creativeReadinessScript?.remove()
        creativeReadinessScript = null
        // The listener is removed only when one was registered.
        if (!creativeReadinessBridgeInstalled) return
        WebViewCompat.removeWebMessageListener(this, PLAYABLE_NATIVE_BRIDGE_NAME)
        creativeReadinessBridgeInstalled = false
    }

    init {
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY)
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        settings.apply {
            setSupportZoom(false)
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false
            domStorageEnabled = true
            // File and content URLs are disabled; media is addressed through the https URLs built
            // by mediaUrlFor.
            allowFileAccess = false
            allowContentAccess = false
            // Without this, the WebView blocks autoplay until a user gesture.
            mediaPlaybackRequiresUserGesture = false
        }
        setBackgroundColor(Color.BLACK)
        installRendererTouchTracking(touchTracker)
        setWebViewClient(webViewClientImpl)
        // The view starts hidden, and visualFence waits until it is shown before an end card is
        // revealed.
        setVisibility(GONE)
    }

    /**
     * Wraps the WebView's own provider so that a node whose `targetUrl` extra
     * is a generated click-through marker can activate the click-through
     * handler used by the touch path.
     */
    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider? {
        val inner = super.getAccessibilityNodeProvider()
        if (inner == null) return null
        // A new wrapper is created only when the underlying provider changes.
        if (inner !== nativeAccessibilityProvider) {
            nativeAccessibilityProvider = inner
            // Activation is refused after destroy; otherwise the client decides using the node's
            // target URL and its clickable, visible and enabled state.
            ctaAccessibilityProvider =
                GeneratedCtaAccessibilityProvider(inner) { node ->
                    !isDestroyed &&
                        webViewClientImpl.activateGeneratedCtaFromAccessibility(
                            targetUrl = node.extras.getString("AccessibilityNodeInfo.targetUrl"),
                            clickable = node.isClickable,
                            visible = node.isVisibleToUser,
                            enabled = node.isEnabled,
                        )
                }
        }
        return ctaAccessibilityProvider
    }

    /**
     * Both bridges and the readiness listener depend on this feature.
     */
    fun isBridgeSupported(): Boolean = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)

    /**
     * Swaps in an end-card document and reveals it only after its readiness
     * check and a visual-state fence; meanwhile a snapshot of the previous
     * content covers the view. Falls back to [fallbackHtml] if the first
     * document does not become ready.
     */
    suspend fun loadPreparedEndCardHtml(
        html: String,
        fallbackHtml: String,
    ): Boolean =
        withContext(Dispatchers.Main) {
            // Every exit returns false without loading once the view is destroyed.
            if (isDestroyed) return@withContext false
            val previousDocument = endCardDocumentId
            // The snapshot of the current content becomes the cover; the capture checks that the
            // previous document is still current.
            val outgoingCompositionFrame =
                EndCardCompositionSnapshot.capture(this@VastWebView) {
                    isCurrentDocument(previousDocument)
                }
            // If a load or destroy happened while capturing, this call gives up.
            if (isDestroyed || endCardDocumentId != previousDocument) return@withContext false
            // A fresh token per load ties the readiness checks to this document only.
            val token = UUID.randomUUID().toString()
            // Clear the click-through handler; the snapshot cover hides the new document until it is ready.
            setEndCardNavigationHandler(null)
            // loadEndCardHtml clears any existing cover, so the new cover is assigned after it.
            loadEndCardHtml(EndCardAssetReadiness.prepare(html, token))
            // For an inline load this is the newly assigned id; after a FRAME load it is still the
            // previous id.
            var document = endCardDocumentId
            foreground = outgoingCompositionFrame
            // The saved value is restored by clearEndCardCover; hiding descendants keeps the
            // covered document out of accessibility until it is revealed.
            compositionAccessibility = importantForAccessibility
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            var ready = false
            try {
                // The first document gets 2,000 ms to report ready.
                val firstReady = waitReady(document, token, 2_000)
                if (!isCurrentDocument(document)) return@withContext false
                // When the wait times out, the fallback readiness script runs once;
                // evaluateJavascript returns JSON, so a JavaScript true arrives as the string
                // "true".
                var shown = firstReady || evaluate(EndCardAssetReadiness.fallback(token)) == "true"
                // Readiness alone is not enough; the visual fence must also complete for the
                // document.
                if (shown) shown = visualFence(document) != null
                if (!shown) {
                    if (!isCurrentDocument(document)) return@withContext false
                    // The fallback document gets its own token and only 250 ms to become ready,
                    // and it also has to pass the visual fence.
                    val fallbackToken = UUID.randomUUID().toString()
                    loadEndCardHtml(EndCardAssetReadiness.prepare(fallbackHtml, fallbackToken))
                    document = endCardDocumentId
                    foreground = outgoingCompositionFrame
                    compositionAccessibility = importantForAccessibility
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    shown = waitReady(document, fallbackToken, 250) && visualFence(document) != null
                }
                // For example, a fallback that misses its 250 ms window leaves ready false and the
                // call returns false.
                ready = isCurrentDocument(document) && shown
                ready
            } finally {
                // The cover is removed only for the current document, and only on success or
                // cancellation; on a plain failure it stays over the unready document.
                if (isCurrentDocument(document) && (ready || !currentCoroutineContext().isActive)) clearEndCardCover()
            }
        }

    /**
     * Returns null when the script does not answer within 150 ms or evaluateJavascript throws; the
     * isActive checks prevent resuming a continuation that the timeout already cancelled.
     */
    private suspend fun evaluate(script: String): String? =
        withTimeoutOrNull(150) {
            suspendCancellableCoroutine { continuation ->
                try {
                    evaluateJavascript(script) { value -> if (continuation.isActive) continuation.resume(value) }
                } catch (_: Exception) {
                    if (continuation.isActive) continuation.resume(null)
                }
            }
        }

    /**
     * Polls every 16 ms, with no limit of its own, until the view is shown, its window is visible
     * and it has focus. It then posts a visual-state callback with the document id as request id
     * and allows 250 ms. It returns null if the document changed or the callback did not arrive,
     * and a throwing post propagates its exception to the caller.
     */
    private suspend fun visualFence(documentId: Long): Unit? {
        while (isCurrentDocument(documentId) && (!isShown || windowVisibility != VISIBLE || !hasWindowFocus())) {
            delay(16)
        }
        if (!isCurrentDocument(documentId)) return null
        return withTimeoutOrNull(250) {
            suspendCancellableCoroutine { continuation ->
                try {
                    postVisualStateCallback(
                        documentId,
                        object : WebView.VisualStateCallback() {
                            override fun onComplete(requestId: Long) {
                                if (continuation.isActive) continuation.resume(Unit)
                            }
                        },
                    )
                } catch (exception: Exception) {
                    if (continuation.isActive) continuation.resumeWithException(exception)
                }
            }
        }
    }

    /**
     * Polls every 16 ms, with each probe taking up to 150 ms; returns false as soon as the
     * document is replaced or the view is destroyed.
     */
    private suspend fun awaitDocumentReady(
        documentId: Long,
        expectedToken: String,
    ): Boolean {
        while (isCurrentDocument(documentId)) {
            if (evaluate(EndCardAssetReadiness.ready(expectedToken)) == "true") {
                return isCurrentDocument(documentId)
            }
            delay(16)
        }
        return false
    }

    /**
     * The timeout covers the whole polling loop; a timeout (null) counts as not ready.
     */
    private suspend fun waitReady(
        documentId: Long,
        expectedToken: String,
        timeoutMs: Long,
    ): Boolean = withTimeoutOrNull(timeoutMs) { awaitDocumentReady(documentId, expectedToken) } == true

    /**
     * Loads the video harness HTML and suspends until the page has loaded or
     * hit an unrecoverable error.
     */
    suspend fun loadVideoHtml(html: String): CXResult<Unit> =
        withContext(Dispatchers.Main) {
            // Pending frame captures from an earlier harness or end card become stale.
            videoFrameGeneration += 1
            hasVideoDocument = true
            try {
                // Video pages need neither the readiness bridge nor the companion policy.
                removeCreativeReadinessBridge()
                webViewClientImpl.requireCreativeReadiness = false
                webViewClientImpl.companionPolicyEnabled = false
                webViewClientImpl.markPageLoadStarted()
                loadDataWithDefaultBaseUrl(html)
            } catch (e: CancellationException) {
                throw e
            } catch (exception: Exception) {
                logger.e("Failed to load VAST harness HTML: $exception")
                return@withContext RendererError
                    .LoadCallFailed("VastWebView", exception)
                    .toCloudXError()
                    .toFailure()
            }

            // Suspends, with no timeout, until either flow is true; if both are already true, the
            // page-loaded result wins.
            val loaded =
                combine(webViewClientImpl.isPageLoaded, webViewClientImpl.hasUnrecoverableError) { pageLoaded, loadError ->
                    pageLoaded to loadError
                }.first { (pageLoaded, loadError) ->
                    pageLoaded || loadError
                }
            // On an error, the client's last recorded error is used, or a generic unrecoverable
            // error when none was recorded.
            if (loaded.first) {
                Unit.toSuccess()
            } else {
                (webViewClientImpl.lastLoadError.value ?: RendererError.UnrecoverableWebViewError("VastWebView").toCloudXError()).toFailure()
            }
        }

    /**
     * Returns null when the view is destroyed or no video harness is loaded; isCurrent lets the
     * snapshot discard a result once another load or destroy has happened.
     */
    suspend fun captureVideoFrame() =
        withContext(Dispatchers.Main) {
            if (isDestroyed || !hasVideoDocument) return@withContext null
            val generation = videoFrameGeneration
            VastVideoFrameSnapshot.capture(
                evaluate = { callback ->
                    evaluateJavascript(VastVideoFrameSnapshot.script) { callback(it) }
                },
                isCurrent = {
                    !isDestroyed && hasVideoDocument && generation == videoFrameGeneration
                },
            )
        }

    /**
     * Each control is guarded by the existence of window.__cloudxVast, so calls made before the
     * harness defines it do nothing.
     */
    fun pauseVideo() {
        runJavaScript("window.__cloudxVast && window.__cloudxVast.pause()")
    }

    fun resumeVideo() {
        runJavaScript("window.__cloudxVast && window.__cloudxVast.resume()")
    }

    fun setVideoMuted(muted: Boolean) {
        runJavaScript("window.__cloudxVast && window.__cloudxVast.setMuted($muted)")
    }

    fun startVideo() {
        runJavaScript("window.__cloudxVast && window.__cloudxVast.start()")
    }

    /**
     * Returns false when the listener feature is missing. Messages are accepted only from the
     * appassets origin and the main frame; the client consumes primary image and script reports
     * first, and everything else goes to bridge.
     */
    fun registerBridge(bridge: VastBridge): Boolean {
        if (!isBridgeSupported()) {
            logger.e("WEB_MESSAGE_LISTENER unsupported; VAST playback events cannot reach the SDK")
            return false
        }
        WebViewCompat.addWebMessageListener(
            this,
            "CloudXVASTBridge",
            setOf("https://appassets.androidplatform.net"),
        ) { _, message, _, isMainFrame, _ ->
            if (!isMainFrame) {
                logger.w("Ignoring VAST bridge message from subframe")
                return@addWebMessageListener
            }
            message.data?.let { payload ->
                if (webViewClientImpl.handlePrimaryImageMessage(payload)) return@addWebMessageListener
                if (webViewClientImpl.handlePrimaryScriptMessage(payload)) return@addWebMessageListener
                bridge.postMessage(payload)
            }
        }
        return true
    }

    /**
     * Fire-and-forget with no result callback; ignored after destroy.
     */
    private fun runJavaScript(js: String) {
        if (isDestroyed) return
        evaluateJavascript(js, null)
    }

    /**
     * Sets the handler that receives end-card click-through navigations.
     * Installing a handler resets the touch tracker; any generated CTA marker
     * is cleared.
     */
    fun setEndCardNavigationHandler(handler: ((String, Long) -> Boolean)?) {
        // The tracker is reset only when a handler is installed; the CTA marker is always cleared.
        if (handler != null) touchTracker.reset()
        webViewClientImpl.generatedCtaMarkerUrl = null
        webViewClientImpl.endCardNavigationHandler = handler
    }

    fun setEndCardCtaNavigationHandler(
        markerUrl: String,
        handler: (String, Long) -> Boolean,
    ) {
        // Order matters: setEndCardNavigationHandler clears the marker, so it must be set after
        // the handler.
        setEndCardNavigationHandler(handler)
        webViewClientImpl.generatedCtaMarkerUrl = markerUrl
    }

    /**
     * Read by installCreativeReadinessBridge during the next end-card load.
     */
    fun setEndCardCreativeReadinessRequired(required: Boolean) {
        webViewClientImpl.requireCreativeReadiness = required
    }

    /**
     * Read by loadEndCardHtml to pick the FRAME, IMAGE or SCRIPT path.
     */
    fun setEndCardPolicyEnabled(enabled: Boolean) {
        webViewClientImpl.companionPolicyEnabled = enabled
    }

    /**
     * The URL and kind are read by the next loadEndCardHtml.
     */
    fun setEndCardPrimaryResource(
        url: String?,
        kind: VastEndCardController.PrimaryResourceKind? = null,
    ) {
        webViewClientImpl.primaryResourceUrl = url
        webViewClientImpl.primaryResourceKind = kind
    }

    /**
     * Loads the end-card document under a per-document base URL so
     * document-relative media and generated click markers stay same-origin.
     * With the companion policy on, a FRAME primary resource is navigated to
     * directly, and IMAGE or SCRIPT primary resources get an observer that
     * reports their outcome through the VAST bridge.
     */
    fun loadEndCardHtml(html: String) {
        if (isDestroyed) return
        clearEndCardCover()
        // Loading an end card ends the video document, so frame captures stop.
        hasVideoDocument = false
        videoFrameGeneration += 1
        webViewClientImpl.clearPageLoadTiming()
        removeCreativeReadinessBridge()
        if (
            webViewClientImpl.companionPolicyEnabled &&
            webViewClientImpl.primaryResourceKind == VastEndCardController.PrimaryResourceKind.FRAME
        ) {
            // beginPrimaryFrame returns null to abort, and then nothing is loaded; a missing URL
            // is passed as an empty string.
            val creativeUrl = webViewClientImpl.beginPrimaryFrame(webViewClientImpl.primaryResourceUrl ?: "") ?: return
            if (!installCreativeReadinessBridge(creativeUrl)) return
            loadUrl(creativeUrl)
            return
        }
        // The id in the query makes each base URL distinct while the origin stays the same; the
        // third inline load, for example, uses cloudx_endcard=3.
        val documentId = ++endCardDocumentId
        val baseUrl = "https://appassets.androidplatform.net/?cloudx_endcard=$documentId"
        webViewClientImpl.beginDocument(baseUrl)
        // The readiness bridge is scoped to the base URL's origin; a failure here leaves the
        // document unloaded.
        if (!installCreativeReadinessBridge(baseUrl)) return
        val documentHtml =
            when {
                !webViewClientImpl.companionPolicyEnabled -> html
                webViewClientImpl.primaryResourceKind == VastEndCardController.PrimaryResourceKind.IMAGE ->
                    observePrimaryImage(html, baseUrl)

                webViewClientImpl.primaryResourceKind == VastEndCardController.PrimaryResourceKind.SCRIPT ->
                    observePrimaryScript(html, baseUrl)

                else -> html
            }
        loadDataWithBaseURL(baseUrl, documentHtml, "text/html", "utf-8", null)
    }

    /**
     * Idempotent. Counters are bumped and handlers and bridges dropped before super.destroy, so
     * late callbacks see a destroyed view.
     */
    override fun destroy() {
        if (isDestroyed) return
        isDestroyed = true
        clearEndCardCover()
        nativeAccessibilityProvider = null
        ctaAccessibilityProvider = null
        webViewClientImpl.generatedCtaMarkerUrl = null
        webViewClientImpl.endCardNavigationHandler = null
        hasVideoDocument = false
        videoFrameGeneration += 1
        removeCreativeReadinessBridge()
        webViewClientImpl.invalidateReadiness()
        super.destroy()
    }
}
