/*
 * Renders an MRAID banner creative in a WebView and reports its load, click, impression and error
 * events to an ad view adapter listener. On construction, collectors started on a main-immediate
 * scope forward the viewability tracker's impression, viewability and exposure signals to the
 * listener, telemetry and the MRAID manager. load() first checks the markup size, then fetches the
 * advertising ID, loads the HTML and reports either loaded or error. After a successful load it
 * also watches for unrecoverable WebView errors. destroy() cancels these coroutines, tears down
 * the tracker, manager and WebView in that order, and reports a leak metric if no load outcome was
 * ever delivered.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import android.view.View
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The two factory parameters default to building a real MraidManager and viewability tracker
 * around the same WebView, and callers may pass others.
 */
internal class MraidBidBanner(
    context: Context,
    placementType: MraidPlacementType,
    private val adm: String,
    private val adapterListener: CloudXAdViewAdapterListener,
    private val mraidWebView: MraidWebView,
    private val advertisingIdProvider: AdvertisingIdProvider,
    private val rendererTelemetry: RendererTelemetry,
    externalLinkHandler: ExternalLinkHandler,
    createMraidManager: (MraidManagerListener) -> MraidManager = { listener ->
        MraidManager(
            context = context,
            webView = mraidWebView,
            externalLinkHandler = externalLinkHandler,
            listener = listener,
            placementType = placementType,
            rendererTelemetry = rendererTelemetry
        )
    },
    createVisibilityTracker: (CoroutineScope) -> ViewabilityTracker = { scope ->
        createViewabilityTracker(
            view = mraidWebView,
            scope = scope
        )
    },
) : CloudXAdViewAdapter() {

    // Every coroutine in this class runs here; destroy cancels its children first and the scope
    // itself last.
    private val scope = ThreadUtils.createMainImmediateScope("MraidBidBanner")

    private val mraidManager = createMraidManager(
        createMraidManagerListener()
    )

    // Declared after scope so the factory receives an initialized scope.
    private val visibilityTracker = createVisibilityTracker(scope)

    // Read from coroutines to skip work that would otherwise race with destroy.
    @Volatile
    private var destroyed = false

    // Set to true just before each onAdLoaded or onAdError call; destroy treats false as a leak.
    @Volatile
    private var terminalDelivered = false

    private fun createMraidManagerListener(): MraidManagerListener {
        return object : MraidManagerListener {
            override fun onMraidReady() {}

            /**
             * The URL is not opened here; only a click is reported.
             */
            override fun onMraidOpenUrl(url: String) {
                // The adapter only reports the click.
                adapterListener.onAdClicked()
            }

            override fun onMraidContentError(mediaType: String, src: String, error: String) {
                // Image failures are logged as optional assets; other media types are logged too,
                // and in neither case does the ad fail.
                if (mediaType == "image" || mediaType == "image-source") {
                    logger.w("Banner MRAID optional asset failed to load ($mediaType): $src ($error)")
                } else {
                    logger.w("Banner MRAID reported content load failure without failing the ad ($mediaType): $src ($error)")
                }
            }

            override fun onMraidClose() {
                // Banner does not do anything on close.
            }

            override fun onMraidOrientationProperties(
                allowOrientationChange: Boolean,
                forceOrientation: String
            ) {
                // Banner does not do anything with it.
            }
        }
    }

    init {
        // Impression effects.
        scope.launch {
            // first() makes the OMID impression, onAdDisplayed and onAdImpression fire at most
            // once per banner, in that order.
            visibilityTracker.onScreenImpression.first()
            mraidWebView.fireOmidImpression()
            adapterListener.onAdDisplayed()
            adapterListener.onAdImpression()
        }

        scope.launch {
            // A viewable impression goes only to telemetry, not to the listener.
            visibilityTracker.viewableImpression.first()
            rendererTelemetry.track("renderer_viewable_impression")
        }

        // Viewability to MraidManager.
        visibilityTracker.isViewable
            .onEach { mraidManager.updateViewability(it) }
            .launchIn(scope)

        visibilityTracker.exposure
            .onEach { mraidManager.updateExposure(it) }
            .launchIn(scope)
    }

    private fun observePostLoadError() = scope.launch {
        // first { it } skips false values and suspends until the WebView flags an unrecoverable
        // error.
        mraidWebView.hasUnrecoverableError.first { it }
        // Avoids reporting an error for a banner that destroy has already released.
        if (destroyed) return@launch
        // If no specific load error was recorded, a generic unrecoverable-WebView error is
        // reported instead.
        val error = mraidWebView.lastLoadError.value
            ?: RendererError.UnrecoverableWebViewError("MraidWebView").toCloudXError()
        logger.w("MRAID banner WebView failed after load: ${error.formattedMessage}", error.cause)
        rendererTelemetry.emitRendererFailure(error, "renderer_render_failed", "post_load_failure")
        terminalDelivered = true
        adapterListener.onAdError(error)
    }

    @Synchronized
    override fun destroy() {
        // With @Synchronized, repeated or concurrent calls tear down only once.
        if (destroyed) return
        destroyed = true

        if (!terminalDelivered) {
            rendererTelemetry.track("method_renderer_banner_leak")
        }

        // Cancels the collectors and the load coroutines but leaves the scope active, so the
        // teardown below can still launch on it.
        scope.coroutineContext.cancelChildren()

        // Tear down tracker, manager and WebView on the scope, then cancel the scope itself.
        scope.launch {
            // The nested finally blocks still clean up the manager and destroy the WebView if an
            // earlier step throws.
            try {
                visibilityTracker.destroy()
            } finally {
                try {
                    mraidManager.cleanup()
                } finally {
                    mraidWebView.destroy()
                }
            }
        }.invokeOnCompletion {
            // Runs after teardown finishes, even if it failed, so the scope is cancelled in every
            // case.
            scope.cancel()
        }
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // Counts UTF-8 bytes rather than characters, so "é" has length 1 but counts as 2 bytes.
        val creativeSizeBytes = adm.toByteArray(Charsets.UTF_8).size
        // A true result rejects the creative; a size of zero selects the empty-markup message, any
        // other size the too-large one.
        if (rendererTelemetry.trackAdmSizeRejection(creativeSizeBytes)) {
            terminalDelivered = true
            adapterListener.onAdError(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                    if (creativeSizeBytes == 0) {
                        "MRAID banner adm is empty."
                    } else {
                        "MRAID banner adm exceeds 8388608 bytes."
                    }
                )
            )
            return
        }

        // Clickthrough collection starts only once the size check has passed.
        mraidWebView.clickthroughEvent
            .onEach { adapterListener.onAdClicked() }
            .launchIn(scope)

        scope.launch {
            // The ID info may be null; the WebView then gets an empty ID and lat defaults to true.
            val advertisingIdInfo = advertisingIdProvider.getAdvertisingId()

            when (
                val result = mraidWebView.loadHtml(
                    html = adm,
                    advertisingId = advertisingIdInfo?.advertisingId.orEmpty(),
                    lat = advertisingIdInfo?.isLimitAdTrackingEnabled ?: true
                )
            ) {
                is CXResult.Success -> {
                    rendererTelemetry.track(
                        "renderer_creative_size_bytes",
                        value = creativeSizeBytes.toLong()
                    )
                    rendererTelemetry.track("renderer_load_success")
                    terminalDelivered = true
                    // The listener gets the WebView before it is made visible.
                    adapterListener.onAdLoaded(mraidWebView)
                    mraidWebView.visibility = View.VISIBLE

                    // Watch for WebView failures after the ad has loaded.
                    observePostLoadError()
                }

                is CXResult.Failure -> {
                    // The load failure is logged, then sent to telemetry, then reported to the
                    // listener.
                    logger.w("MRAID banner load failed: ${result.error.formattedMessage}", result.error.cause)
                    rendererTelemetry.emitRendererFailure(
                        error = result.error,
                        nonCrashMetricName = "renderer_load_failed",
                        nonCrashFallbackReason = "initial_load_failure",
                    )
                    terminalDelivered = true
                    adapterListener.onAdError(result.error)
                }
            }
        }
    }

    private companion object {
        const val TAG = "MraidBidBanner"
        /**
         * A single logger, tagged with the component name, is shared by all instances.
         */
        val logger = CXLogger.forComponent(TAG)
    }

}
