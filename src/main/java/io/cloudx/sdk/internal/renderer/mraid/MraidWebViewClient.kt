/*
 * Acts as the MRAID web view's client: it publishes page-loaded and failure state as flows, times
 * HTML paint and load, and decides every navigation. Timing starts at markPageLoadStarted;
 * onPageCommitVisible then reports paint and onPageFinished reports load, each at most once per
 * started load. A main-frame load error or a lost render process stores an error in lastLoadError
 * and then sets hasUnrecoverableError, while subresource errors are only logged and tracked.
 * Main-frame navigations never load in the WebView: an allowed URL opened after a touch goes to
 * the external link handler and emits a clickthrough event, and all others are blocked.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.trackWebViewClick
import io.cloudx.sdk.internal.renderer.toLogUrlSummary

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * destroyUnusableWebView is called only from onRenderProcessGone. timeProvider can be replaced to
 * control the uptime clock behind the paint and load metrics.
 */
internal class MraidWebViewClient(
    private val logger: CloudXLogger,
    private val externalLinkHandler: ExternalLinkHandler,
    private val touchTracker: RendererTouchTracker,
    private val destroyUnusableWebView: () -> Unit,
    private val rendererTelemetry: RendererTelemetry,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : WebViewClient() { // Note: Form resubmission is cancelled by default in WebViewClient.

    /**
     * Becomes true in onPageFinished, and nothing in this class sets it back to false.
     */
    private val _isPageLoaded = MutableStateFlow(false)
    val isPageLoaded: StateFlow<Boolean> = _isPageLoaded.asStateFlow()

    // Set when a main-frame load fails or the render process is gone.
    private val _hasUnrecoverableError = MutableStateFlow(false)
    /**
     * Once true it stays true, since this class never clears it.
     */
    val hasUnrecoverableError: StateFlow<Boolean> = _hasUnrecoverableError.asStateFlow()

    /**
     * Holds the most recent main-frame or render-process error, and a later one overwrites it. It
     * is always set before hasUnrecoverableError, so a collector reacting to that flag can already
     * read the cause.
     */
    private val _lastLoadError = MutableStateFlow<CloudXError?>(null)
    val lastLoadError: StateFlow<CloudXError?> = _lastLoadError.asStateFlow()

    /**
     * If no collector is subscribed, an emission is lost. If collectors exist, one click can wait
     * in the buffer, and tryEmit returns false and drops a further click while that one is still
     * pending.
     */
    private val _clickthroughEvent = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val clickthroughEvent: SharedFlow<Unit> = _clickthroughEvent.asSharedFlow()
    /**
     * Stays null until markPageLoadStarted runs; while it is null, both report methods return
     * without tracking anything.
     */
    private var pageLoadStartMs: Long? = null
    private var htmlPaintReported = false
    private var htmlLoadReported = false

    /**
     * Records the page load start time used for HTML paint/load metrics.
     */
    fun markPageLoadStarted() {
        // Clearing both flags here lets each new load report paint and load once more.
        pageLoadStartMs = timeProvider.uptimeMillis()
        htmlPaintReported = false
        htmlLoadReported = false
    }

    /** Emits `renderer_html_paint_ms` once per started page load. */
    fun reportHtmlPaint() {
        // Elapsed time is now minus start. For example, start 1000 and now 1250 gives 250 ms, and
        // any negative difference is clamped to 0.
        val start = pageLoadStartMs ?: return
        if (htmlPaintReported) return
        // The flag is set before tracking, so repeated calls within one load report only once.
        htmlPaintReported = true
        rendererTelemetry.track(
            "renderer_html_paint_ms",
            value = (timeProvider.uptimeMillis() - start).coerceAtLeast(0L),
        )
    }

    /** Emits `renderer_html_load_ms` once per started page load. */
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
     * First paint is measured when the new page's content is first committed as visible.
     */
    override fun onPageCommitVisible(view: WebView, url: String) {
        super.onPageCommitVisible(view, url)
        reportHtmlPaint()
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // The loaded flag is set even if markPageLoadStarted was never called; only the load
        // metric is skipped in that case.
        _isPageLoaded.value = true
        reportHtmlLoad()
        logger.d("onPageFinished ${url.toLogUrlSummary()}")
    }

    // Returning true keeps the app process alive; the unusable WebView is handed off for cleanup.
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Render-process loss counts as unrecoverable, just like a failed main-frame load.
        _lastLoadError.value = RendererError.RenderProcessGone("MraidWebView").toCloudXError()
        _hasUnrecoverableError.value = true
        logger.e("onRenderProcessGone didCrash=${detail.didCrash()}")
        destroyUnusableWebView()
        return true
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // The newer callback supplies both the frame flag and a numeric error code.
        handleLoadError(
            description = error.description.toString(),
            failingUrl = request.url.toString(),
            isMainFrame = request.isForMainFrame,
            errorCode = error.errorCode,
        )
    }

    /**
     * The legacy callback gives no frame information, so every error from it is treated as a
     * main-frame failure, with no error code.
     */
    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        // Both Legacy and new onReceivedError are implemented because new one is available for API 23+.
        // This callback is deprecated for API 23+, so it won't be called on API 23+.
        handleLoadError(
            description = description,
            failingUrl = failingUrl,
            isMainFrame = true,
        )
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        // Subframe navigations are not intercepted and load inside the WebView as usual.
        if (!request.isForMainFrame) return false

        val targetUrl = request.url.toString()
        // A null result is treated as a disallowed scheme. When a URL is returned, that URL, not
        // the original, is the one opened externally.
        val customTabUrl = RendererClickUrlPolicy.toExternalUrl(targetUrl)
        if (customTabUrl == null) {
            logger.w("Blocking renderer navigation with unsupported URL (${targetUrl.toLogUrlSummary()})")
            rendererTelemetry.track("method_renderer_navigation_denied", "disallowed_scheme")
            rendererTelemetry.track("renderer_click_blocked", "disallowed_scheme")
            return true
        }
        // The scheme check runs first, so a bad URL reports disallowed_scheme even when the user
        // touched the view.
        if (!touchTracker.wasTouched()) {
            logger.w("Blocking renderer navigation without user touch (${targetUrl.toLogUrlSummary()})")
            rendererTelemetry.track("method_renderer_navigation_denied", "user_activation_required")
            rendererTelemetry.track("renderer_click_blocked", "user_activation_required")
            return true
        }
        externalLinkHandler(customTabUrl)
            .onSuccess {
                // Latency is the time since the last touch that allowed this click.
                rendererTelemetry.trackWebViewClick(
                    url = customTabUrl,
                    latencyMs = touchTracker.millisSinceLastTouch(),
                )
                // The clickthrough is signalled only after the external open succeeds.
                _clickthroughEvent.tryEmit(Unit)
            }
            .onFailure { throwable ->
                logger.e("Failed to open external URL (${customTabUrl.toLogUrlSummary()})", throwable)
                // A failed open emits no clickthrough, and the navigation is still cancelled.
                rendererTelemetry.track("method_renderer_navigation_denied", "external_open_failed")
            }

        // Every main-frame request returns true, so the WebView itself never navigates away from
        // the creative.
        return true
    }

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // The legacy callback is blocked without a scheme or touch check.
        logger.w("Blocking MRAID navigation via legacy WebView callback")
        rendererTelemetry.track("method_renderer_navigation_denied", "legacy_callback")
        return true
    }

    private fun handleLoadError(
        description: String,
        failingUrl: String,
        isMainFrame: Boolean,
        errorCode: Int? = null,
    ) {
        // Only main-frame failures mark the ad unusable.
        if (isMainFrame) {
            _lastLoadError.value = RendererError.MainFrameLoadFailed(
                rendererName = "MraidWebView",
                description = description,
                failingUrl = failingUrl,
                errorCode = errorCode,
            ).toCloudXError()
            _hasUnrecoverableError.value = true
            logger.e("Main-frame onReceivedError $description (${failingUrl.toLogUrlSummary()})")
        } else {
            logger.w(
                "Optional creative subresource failed to load, but the ad can usually still render: " +
                    "$description (${failingUrl.toLogUrlSummary()})"
            )
            // Only the newer callback reaches this branch, because the legacy one always passes
            // isMainFrame true, so errorCode is filled in here.
            rendererTelemetry.track("renderer_subresource_failure", errorDomain = "android.webkit", errorCode = errorCode)
        }
    }
}
