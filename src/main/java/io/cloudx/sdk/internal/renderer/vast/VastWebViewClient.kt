/*
 * Tracks when a VAST harness WebView's current document is ready, sends every resource request
 * through the media handler, sorts load errors, and decides which navigations may proceed.
 * beginDocument resets the per-document flags and bumps documentGeneration. Page-finished
 * callbacks, image and script messages and creative-ready messages each set one flag.
 * updateDocumentReady combines those flags into isPageLoaded. Failures go either to lastLoadError
 * and hasUnrecoverableError, or to companionLoadFailed when the companion policy is on. Callers
 * must set companionPolicyEnabled, primaryResourceKind and requireCreativeReadiness before
 * beginDocument, because it reads them to decide which flags start false.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.vast.endcard.VastEndCardController.PrimaryResourceKind
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/** Orchestrates VAST WebView lifecycle, media serving, end-card readiness, and policy enforcement. */
internal class VastWebViewClient(
    private val logger: CloudXLogger,
    private val mediaRequestHandler: VastMediaRequestHandler,
    private val destroyUnusableWebView: () -> Unit,
    private val rendererTelemetry: RendererTelemetry,
    private val touchTracker: RendererTouchTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : WebViewClient() {

    /**
     * Only updateDocumentReady can set this to true; beginDocument, invalidateReadiness and
     * failCompanionLoad all write false.
     */
    private val _isPageLoaded = MutableStateFlow(false)
    val isPageLoaded = _isPageLoaded.asStateFlow()

    private val _hasUnrecoverableError = MutableStateFlow(false)

    /** True after a main-frame load failure or [onRenderProcessGone]. */
    val hasUnrecoverableError = _hasUnrecoverableError.asStateFlow()

    /**
     * Set by a main-frame failure outside the companion policy, or by a render-process crash, and
     * cleared by beginDocument. While it is non-null, finishDocument, creative-ready messages and
     * readiness are all refused.
     */
    private val _lastLoadError = MutableStateFlow<CloudXError?>(null)
    val lastLoadError = _lastLoadError.asStateFlow()

    /**
     * Null means timing is not armed, so both telemetry reporters return without tracking.
     * markPageLoadStarted sets it and clearPageLoadTiming clears it.
     */
    private var pageLoadStartMs: Long? = null
    /**
     * Each timing metric is tracked at most once per markPageLoadStarted call.
     */
    private var htmlPaintReported = false
    private var htmlLoadReported = false
    /**
     * Marker URL of a generated CTA. While set, only a main-frame gesture navigation to this
     * URL counts as user-activated.
     */
    var generatedCtaMarkerUrl: String? = null

    /**
     * URL of the primary companion resource. When [companionPolicyEnabled], load errors for it
     * fail the companion path.
     */
    var primaryResourceUrl: String? = null
    /**
     * Decides which readiness flags beginDocument sets to false, and which page messages and
     * redirects are acted on.
     */
    var primaryResourceKind: PrimaryResourceKind? = null
    /**
     * Returns false when the external open failed, which the caller records as a denial. While it
     * is null, sub-frame navigations pass through and main-frame navigations are blocked.
     */
    var endCardNavigationHandler: ((url: String, touchTimestampMs: Long) -> Boolean)? = null
    var companionPolicyEnabled: Boolean = false
    /**
     * When set together with companionPolicyEnabled, readiness also needs a creative-ready
     * message, and onPageFinished first confirms the document's readyState from script.
     */
    var requireCreativeReadiness: Boolean = false
    /**
     * Called with the checked generation after the deferred readyState check passes;
     * invalidateReadiness sets it back to null.
     */
    var onDocumentReadinessChecked: ((Long) -> Unit)? = null

    private val _companionLoadFailed = MutableStateFlow(false)
    val companionLoadFailed = _companionLoadFailed.asStateFlow()

    /**
     * The URL that finish and error callbacks must match. It starts as the app-assets base, where
     * a trailing slash is ignored when comparing.
     */
    private var documentUrl = "https://appassets.androidplatform.net"
    /**
     * Raised by each beginDocument and invalidateReadiness. Callers pass the generation they saw,
     * so messages from an earlier document fail the equality check.
     */
    var documentGeneration = 0L
        private set
    /**
     * Origin of the URL given to beginDocument. It is null for URLs that OkHttp cannot parse, and
     * then no creative-ready message is accepted.
     */
    private var creativeReadyOrigin: String? = null
    private var documentFinished = false
    /**
     * These two start true so that other resource kinds never block readiness; beginDocument sets
     * only the one that matches the kind to false.
     */
    private var primaryImageDecoded = true
    private var primaryScriptLoaded = true
    private var creativeReady = false
    private var primaryFrameLoading = false
    /**
     * Set only by invalidateReadiness and cleared nowhere, so afterwards isPageLoaded stays false
     * and the readiness entry points do nothing.
     */
    private var readinessDestroyed = false

    /**
     * Resets the document to the base URL and starts the paint and load timers; call it before
     * loading the harness HTML.
     */
    fun markPageLoadStarted() {
        beginDocument("https://appassets.androidplatform.net")
        pageLoadStartMs = timeProvider.uptimeMillis()
        htmlPaintReported = false
        htmlLoadReported = false
    }

    fun clearPageLoadTiming() {
        pageLoadStartMs = null
    }

    /**
     * Returns true whenever it acted, even if the open failed, and false when there is no marker
     * or handler or the node does not match, so the caller can fall back.
     */
    fun activateGeneratedCtaFromAccessibility(
        targetUrl: String?,
        clickable: Boolean,
        visible: Boolean,
        enabled: Boolean,
    ): Boolean {
        val markerUrl = generatedCtaMarkerUrl ?: return false
        val navigationHandler = endCardNavigationHandler ?: return false
        if (targetUrl != markerUrl || !clickable || !visible || !enabled) return false
        // Accessibility activation carries no touch timestamp.
        if (!navigationHandler(markerUrl, 0L)) {
            denyNavigation("external_open_failed", clickBlocked = true)
        }
        return true
    }

    /**
     * Runs from onPageStarted. It resets state only for frame or unspecified kinds with no
     * recorded failure; image and script documents keep their progress.
     */
    fun beginCreativeDocumentNavigation(url: String) {
        if (!companionPolicyEnabled || !requireCreativeReadiness || readinessDestroyed) {
            return
        }
        val kind = primaryResourceKind
        if ((kind == PrimaryResourceKind.FRAME || kind == null) && !companionLoadFailed.value && lastLoadError.value == null) {
            // A new document must keep the origin that readiness was bound to.
            if (creativeOrigin(url) != creativeReadyOrigin) {
                failCompanionLoad("Creative readiness frame navigation changed origin")
                return
            }
            // beginDocument clears primaryFrameLoading, so the next line restores it for frame
            // companions.
            beginDocument(url)
            primaryFrameLoading = primaryResourceKind == PrimaryResourceKind.FRAME
        }
    }

    fun beginPrimaryFrame(url: String): String? {
        val safeUrl = url.toHttpUrlOrNull()
            ?.takeIf { it.isHttps }
            ?.toString()
        beginDocument(safeUrl ?: url)
        if (safeUrl == null) {
            failCompanionLoad("Primary companion frame requires HTTPS")
            return null
        }
        primaryFrameLoading = true
        return safeUrl
    }

    /**
     * Allows only a server redirect without a gesture while a primary frame is loading. It moves
     * documentUrl to the target so that later finish and error callbacks match it, without
     * starting a new generation.
     */
    fun allowPrimaryRedirect(url: String, hasGesture: Boolean, isRedirect: Boolean): Boolean {
        if (
            !companionPolicyEnabled ||
            primaryResourceKind != PrimaryResourceKind.FRAME ||
            !primaryFrameLoading ||
            companionLoadFailed.value ||
            hasGesture ||
            !isRedirect
        ) return false
        val safeUrl = url.toHttpUrlOrNull()?.takeIf { it.isHttps }?.toString()
        if (safeUrl == null) {
            failCompanionLoad("Primary companion frame redirect requires HTTPS")
            return false
        }
        if (requireCreativeReadiness && creativeOrigin(safeUrl) != creativeReadyOrigin) {
            failCompanionLoad("Creative readiness frame redirect changed origin")
            return false
        }
        documentUrl = safeUrl
        return true
    }

    /**
     * Also clears the CTA marker, so a marker left by the previous document cannot authorize a
     * navigation.
     */
    fun beginDocument(url: String) {
        generatedCtaMarkerUrl = null
        documentGeneration++
        creativeReady = false
        creativeReadyOrigin = creativeOrigin(url)
        documentUrl = url
        documentFinished = false
        primaryFrameLoading = false
        primaryImageDecoded = !companionPolicyEnabled || primaryResourceKind != PrimaryResourceKind.IMAGE
        primaryScriptLoaded = !companionPolicyEnabled || primaryResourceKind != PrimaryResourceKind.SCRIPT
        _isPageLoaded.value = false
        _lastLoadError.value = null
        _companionLoadFailed.value = false
    }

    /**
     * Ignored for any other URL or once a failure is recorded; otherwise it marks the document
     * finished and re-evaluates readiness.
     */
    fun finishDocument(url: String) {
        if (!matchesDocument(url) || lastLoadError.value != null || companionLoadFailed.value) return
        documentFinished = true
        primaryFrameLoading = false
        updateDocumentReady()
    }

    /**
     * Raising the generation makes any pending readyState callback or ready message fail its
     * generation check.
     */
    fun invalidateReadiness() {
        onDocumentReadinessChecked = null
        readinessDestroyed = true
        documentGeneration++
        creativeReady = false
        _isPageLoaded.value = false
    }

    fun handleCreativeReady(
        message: String?,
        sourceOrigin: String,
        isMainFrame: Boolean,
        generation: Long,
    ) {
        if (
            !companionPolicyEnabled ||
            !requireCreativeReadiness ||
            readinessDestroyed ||
            !isMainFrame ||
            generation != documentGeneration ||
            message != "ready" ||
            companionLoadFailed.value ||
            lastLoadError.value != null ||
            creativeOrigin(sourceOrigin) != creativeReadyOrigin
            || creativeReadyOrigin == null
        ) return
        creativeReady = true
        updateDocumentReady()
    }

    fun handleDocumentCreativeReady(
        json: String,
        sourceOrigin: String,
        isMainFrame: Boolean,
        generation: Long,
        observedToken: String?,
    ) {
        // Oversized, malformed or document-less payloads are dropped without any log.
        if (json.length > 512) return
        val event = try {
            JSONObject(json)
        } catch (e: Exception) {
            return
        }
        val document = event.optString("document").takeIf { it.isNotBlank() } ?: return
        // The observed token must be the JSON-quoted document value.
        if (observedToken != JSONObject.quote(document)) return
        handleCreativeReady(event.optString("message"), sourceOrigin, isMainFrame, generation)
    }

    /** Validates the decoded primary image geometry reported by the page. */
    fun handlePrimaryImageMessage(json: String): Boolean {
        // false means this is not a primary-image message, including oversized or unparsable
        // input. true means it was consumed, even when it was ignored because the policy is off or
        // the token names another document.
        if (json.length > 512) return false
        val event = try {
            JSONObject(json)
        } catch (e: Exception) {
            return false
        }
        if (event.optString("event") != "companion_primary_image") return false
        if (!companionPolicyEnabled || primaryResourceKind != PrimaryResourceKind.IMAGE ||
            event.optString("token") != documentUrl || companionLoadFailed.value) return true
        // Only JSON numbers count; a string "300" or a missing field becomes 0.0 and fails. For
        // example, success true with width 300 and height 250 marks the image decoded.
        val width = (event.opt("width") as? Number)?.toDouble() ?: 0.0
        val height = (event.opt("height") as? Number)?.toDouble() ?: 0.0
        if (event.opt("success") == true && width.isFinite() && height.isFinite() && width > 0 && height > 0) {
            primaryImageDecoded = true
            updateDocumentReady()
        } else {
            failCompanionLoad("Primary companion image did not decode")
        }
        return true
    }

    /** Validates the reported primary-script load outcome. */
    fun handlePrimaryScriptMessage(json: String): Boolean {
        if (json.length > 512) return false
        val event = try {
            JSONObject(json)
        } catch (e: Exception) {
            return false
        }
        if (event.optString("event") != "companion_primary_script") return false
        if (!companionPolicyEnabled || primaryResourceKind != PrimaryResourceKind.SCRIPT ||
            event.optString("token") != documentUrl || companionLoadFailed.value) return true
        // success must be the boolean true; the string "true" fails the load.
        if (event.opt("success") == true) {
            primaryScriptLoaded = true
            updateDocumentReady()
        } else {
            failCompanionLoad("Primary companion script did not load")
        }
        return true
    }

    /**
     * The failure stays until the next beginDocument, and meanwhile it blocks finishDocument and
     * readiness.
     */
    fun failCompanionLoad(description: String) {
        _isPageLoaded.value = false
        _companionLoadFailed.value = true
        logger.w(description)
    }

    private fun matchesDocument(url: String): Boolean {
        val normalizedUrl = if (documentUrl == "https://appassets.androidplatform.net") {
            url.trimEnd('/')
        } else {
            url
        }
        return normalizedUrl == documentUrl
    }

    private fun updateDocumentReady() {
        // Recomputed after every flag change, so whichever condition arrives last can make the
        // page ready.
        _isPageLoaded.value = !readinessDestroyed &&
            documentFinished &&
            primaryImageDecoded &&
            primaryScriptLoaded &&
            (!requireCreativeReadiness || creativeReady) &&
            !companionLoadFailed.value &&
            lastLoadError.value == null
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        beginCreativeDocumentNavigation(url)
    }

    @Suppress("DEPRECATION")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        // While the document is still the base URL, every error counts; after that, only errors
        // for the current document do.
        if (documentUrl != "https://appassets.androidplatform.net" && !matchesDocument(failingUrl)) return
        handleLoadError(description, isMainFrame = true)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Always consumes the navigation, so legacy callbacks never load anything.
        logger.w("Blocking VAST harness navigation via legacy WebView callback")
        rendererTelemetry.track("method_renderer_navigation_denied", "legacy_callback")
        return true
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Main-frame errors for an earlier document are ignored once the document has moved off
        // the base URL.
        if (documentUrl != "https://appassets.androidplatform.net" && request.isForMainFrame && !matchesDocument(request.url.toString())) return
        // Under the policy, main-frame and primary-resource errors fail only the companion path,
        // and handleLoadError is skipped.
        if (companionPolicyEnabled && (request.isForMainFrame || request.url.toString() == primaryResourceUrl)) {
            failCompanionLoad("Primary companion resource failed")
            return
        }
        handleLoadError(
            description = error.description.toString(),
            isMainFrame = request.isForMainFrame || request.url.toString() == primaryResourceUrl,
            errorCode = error.errorCode,
            isMediaRequest = isMediaMount(request.url),
        )
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        // && binds tighter than ||, so this reads as (main frame and current document) or the
        // primary resource URL.
        if (companionPolicyEnabled && (request.isForMainFrame && matchesDocument(request.url.toString()) || request.url.toString() == primaryResourceUrl)) {
            failCompanionLoad("Primary companion resource HTTP ${errorResponse.statusCode}")
            return
        }
        // Outside the policy, an HTTP error on the primary resource is an unrecoverable main-frame
        // failure.
        if (request.url.toString() == primaryResourceUrl) {
            handleLoadError(
                description = "Primary companion resource HTTP ${errorResponse.statusCode}",
                isMainFrame = true,
                errorCode = errorResponse.statusCode,
                isMediaRequest = true,
            )
            return
        }
        // Other main-frame HTTP errors produce no log and no telemetry.
        if (request.isForMainFrame) return
        if (!isMediaMount(request.url)) {
            logger.d("Non-media subresource HTTP ${errorResponse.statusCode} (ignored for telemetry)")
            return
        }
        // A 416 answer to a media range probe is not reported as a load failure.
        if (errorResponse.statusCode == HTTP_RANGE_NOT_SATISFIABLE) {
            logger.d("VAST media range probe answered 416 (ignored for telemetry)")
            return
        }
        logger.e("VAST media subresource HTTP ${errorResponse.statusCode}")
        rendererTelemetry.track(
            "renderer_media_load_failure",
            errorDomain = "android.webkit.http",
            errorCode = errorResponse.statusCode,
        )
    }

    /**
     * Every request goes to the media handler; a null result lets the WebView load the request
     * itself.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? = mediaRequestHandler.handle(request)

    /**
     * Returning true keeps the app process alive, but this WebView can no longer be used, so it is
     * destroyed.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        _lastLoadError.value = RendererError.RenderProcessGone("VastWebView").toCloudXError()
        _hasUnrecoverableError.value = true
        logger.e("onRenderProcessGone didCrash=${detail.didCrash()}")
        destroyUnusableWebView()
        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        if (!matchesDocument(url)) return
        // In readiness mode, finishing waits on an asynchronous readyState check, and this branch
        // never reports load timing.
        if (companionPolicyEnabled && requireCreativeReadiness) {
            val generation = documentGeneration
            // The callback runs later, so it checks the captured generation and URL again; the
            // result is JSON, so boolean true arrives as the text "true".
            view.evaluateJavascript("document.readyState === 'complete'") { value ->
                if (!readinessDestroyed && generation == documentGeneration && value == "true" && matchesDocument(url)) {
                    finishDocument(url)
                    onDocumentReadinessChecked?.invoke(generation)
                }
            }
            return
        }
        finishDocument(url)
        reportHtmlLoad()
        logger.d("onPageFinished")
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        super.onPageCommitVisible(view, url)
        reportHtmlPaint()
    }

    fun reportHtmlPaint() {
        // For example, a start at 1000 ms and a commit at 1350 ms track 350; the result is floored
        // at 0.
        val start = pageLoadStartMs ?: return
        if (htmlPaintReported) return
        htmlPaintReported = true
        rendererTelemetry.track(
            "renderer_html_paint_ms",
            value = (timeProvider.uptimeMillis() - start).coerceAtLeast(0L),
        )
    }

    fun reportHtmlLoad() {
        val start = pageLoadStartMs ?: return
        if (htmlLoadReported) return
        htmlLoadReported = true
        rendererTelemetry.track(
            "renderer_html_load_ms",
            value = (timeProvider.uptimeMillis() - start).coerceAtLeast(0L),
        )
    }

    /**
     * Records a load failure: main-frame failures are unrecoverable (or fail the companion
     * path under [companionPolicyEnabled]), media subresource failures go to telemetry, and
     * other subresource failures are only logged.
     */
    private fun handleLoadError(
        description: String,
        isMainFrame: Boolean,
        errorCode: Int? = null,
        isMediaRequest: Boolean = true,
    ) {
        // Under the policy, a main-frame failure becomes a companion failure and is not marked
        // unrecoverable.
        if (companionPolicyEnabled && isMainFrame) {
            failCompanionLoad("Companion document failed")
            return
        }
        if (isMainFrame) {
            _lastLoadError.value = RendererError.MainFrameLoadFailed(
                "VastWebView",
                description,
                "(vast harness)",
                errorCode,
            ).toCloudXError()
            _hasUnrecoverableError.value = true
            logger.e("Main-frame onReceivedError $description")
        } else if (isMediaRequest) {
            logger.e("VAST media subresource failed to load: $description")
            rendererTelemetry.track(
                "renderer_media_load_failure",
                errorDomain = "android.webkit",
                errorCode = errorCode,
            )
        } else {
            logger.d("Non-media subresource failed to load: $description")
        }
    }

    private fun denyNavigation(reason: String, clickBlocked: Boolean) {
        logger.w("Blocking VAST navigation (reason=$reason)")
        rendererTelemetry.track("method_renderer_navigation_denied", reason)
        // Always tracks the denial, and adds a click-blocked event when a user click was stopped.
        if (clickBlocked) rendererTelemetry.track("renderer_click_blocked", reason)
    }

    /**
     * Lets allowed primary-frame redirects and verified primary-frame loads proceed, hands
     * user-activated CTA navigations to [endCardNavigationHandler], and blocks everything else.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Sub-frame navigations load normally unless they have a gesture and a handler exists.
        if (!request.isForMainFrame && (!request.hasGesture() || endCardNavigationHandler == null)) return false
        // An allowed redirect loads in the WebView.
        if (request.isForMainFrame && allowPrimaryRedirect(request.url.toString(), request.hasGesture(), request.isRedirect)) return false
        if (
            request.isForMainFrame &&
            companionPolicyEnabled &&
            primaryResourceKind == PrimaryResourceKind.FRAME &&
            primaryFrameLoading &&
            !request.hasGesture()
        ) {
            // A non-gesture main-frame load during frame loading proceeds only to the exact
            // document URL; anything else fails the companion.
            val url = request.url.toString()
            if (matchesDocument(url) && !companionLoadFailed.value) return false
            failCompanionLoad("Unverified primary companion frame navigation")
            return true
        }
        val invokeCtaNavigation = endCardNavigationHandler
        if (invokeCtaNavigation == null) {
            denyNavigation("disallowed_scheme", clickBlocked = false)
            return true
        }
        val url = request.url.toString()
        // A null result means the URL cannot be opened externally.
        val externalUrl = RendererClickUrlPolicy.toExternalUrl(url)
        if (externalUrl == null) {
            denyNavigation("disallowed_scheme", clickBlocked = true)
            return true
        }
        // With a generated CTA marker set, only a main-frame gesture navigation to it is
        // user-activated; otherwise a recorded touch is required.
        val markerUrl = generatedCtaMarkerUrl
        val userActivated = if (markerUrl != null) {
            request.isForMainFrame && request.hasGesture() && externalUrl == markerUrl
        } else {
            touchTracker.wasTouched()
        }
        if (!userActivated) {
            denyNavigation("user_activation_required", clickBlocked = true)
            return true
        }
        // Returns true in every case, so the WebView itself never loads the CTA.
        if (!invokeCtaNavigation(externalUrl, touchTracker.lastTouchAtMs())) {
            denyNavigation("external_open_failed", clickBlocked = true)
        }
        return true
    }

    companion object {
        private const val HTTP_RANGE_NOT_SATISFIABLE = 416

        internal fun creativeOrigin(value: String): String? {
            val url = value.toHttpUrlOrNull() ?: return null
            // OkHttp reports IPv6 hosts without brackets; origins use the bracketed form.
            val authorityHost = if (':' in url.host) "[${url.host}]" else url.host
            return "${url.scheme}://$authorityHost" +
                if (url.port == if (url.isHttps) 443 else 80) "" else ":${url.port}"
        }
    }
}
