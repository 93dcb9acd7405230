/*
 * Connects an MRAID creative running in the web view to the host listener and telemetry. At
 * construction it registers the bridge, starts watching the page-load flow and subscribes to
 * configuration changes. The first completed load moves the state from LOADING to DEFAULT, pushes
 * position and size once the view is laid out, replays cached viewability and exposure, and may
 * send markReady. Creative requests (close, unload, open, content errors, orientation) come back
 * through the bridge and are either forwarded to the listener or answered with an MRAID onError,
 * depending on placement type. cleanup() undoes the registrations and cancels the scope.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.ViewExposure
import io.cloudx.sdk.internal.common.ViewScreenGeometry
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.toLogUrlSummary
import io.cloudx.sdk.internal.renderer.trackWebViewClick
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Shared MRAID manager that coordinates between WebView, JavaScript, and listeners.
 */
internal class MraidManager(
    private val context: Context,
    private val webView: MraidWebView,
    private val externalLinkHandler: ExternalLinkHandler,
    private val listener: MraidManagerListener,
    private val placementType: MraidPlacementType = MraidPlacementType.INLINE,
    private val scope: CoroutineScope = ThreadUtils.createMainScope("MraidManager"),
    mainHandler: Handler = Handler(Looper.getMainLooper()),
    private val rendererTelemetry: RendererTelemetry,
) : MraidBridgeHandler {

    private val logger = CXLogger.forComponent("MraidManager")

    /**
     * The manager passes itself as the handler, so creative calls arrive in the override methods
     * below; the web view is supplied lazily through a lambda.
     */
    private val bridge = MraidBridge(
        handler = this,
        webViewProvider = { webView },
        mainHandler = mainHandler,
        rendererTelemetry = rendererTelemetry,
    )

    /**
     * Only two places change this value: markRendererLoadComplete (LOADING to DEFAULT) and cleanup
     * (to HIDDEN).
     */
    private val _state = MutableStateFlow(MraidState.LOADING)
    val state: StateFlow<MraidState> = _state.asStateFlow()

    /**
     * markReady is sent only when this gate allows it, given whether the default position has been
     * sent; see fireCreativeReadyEventIfReady.
     */
    private val creativeReadyGate = CreativeReadyGate()

    // Last viewability/exposure signals, replayed once the renderer load completes.
    private val cachedSignals = CachedMraidSignals()
    /**
     * Ensures setDefaultPosition goes out only on the first updatePositions call; cleanup sets it
     * back to false.
     */
    private var hasSentDefaultPosition = false

    // Screen-size state. Cleared on cleanup(). positionLayoutListener is nullable to track install/removal.
    private var lastPushedScreenSizeDp: Pair<Int, Int>? = null
    /**
     * Stays null until the first position push, which is how onSizeChange is skipped on that first
     * push.
     */
    private var lastSentPositionSizeDp: Pair<Int, Int>? = null
    private var positionLayoutListener: View.OnLayoutChangeListener? = null

    // Becomes true once markReady has been sent to the creative.
    private val isCreativeReady = creativeReadyGate.creativeReadySent

    /**
     * Each volume the tracker reports is passed as its string form to onAudioVolumeChange;
     * updateAudioVolumeTracking starts and stops the tracker.
     */
    private val audioVolumeTracker = AudioVolumeTracker(context, mainHandler) { volume ->
        runMraidInternalJavaScript("onAudioVolumeChange", volume.toString())
    }

    // Pushes updated screen metrics on configuration changes.
    private val screenMetricsCallback = object : ComponentCallbacks {
        // pushScreenMetrics skips the push when the dp size has not changed, so configuration
        // changes that leave the size alone send nothing to the creative.
        override fun onConfigurationChanged(newConfig: Configuration) {
            pushScreenMetrics()
        }

        override fun onLowMemory() {
            // no-op
        }
    }

    /**
     * The component callback stays registered on the context until cleanup unregisters it.
     */
    init {
        webView.registerBridge(bridge)
        // Mark the renderer loaded once the page load completes.
        observeWebViewLoad()
        context.registerComponentCallbacks(screenMetricsCallback)
    }

    /**
     * Collection runs until cleanup cancels the scope. Any true emission calls
     * markRendererLoadComplete, but its LOADING guard lets only the first one take effect.
     */
    private fun observeWebViewLoad() {
        scope.launch {
            webView.isPageLoaded.collect { loaded ->
                if (loaded) {
                    markRendererLoadComplete()
                }
            }
        }
    }

    /**
     * Only three feature names lead to a metric; any other name returns before logging or
     * tracking. For example, "resize" tracks renderer_mraid_resize_error with placementType.value.
     */
    override fun onUnsupportedFeature(feature: String) {
        val metric = when (feature) {
            "expand" -> "renderer_mraid_expand_error"
            "resize" -> "renderer_mraid_resize_error"
            "useCustomClose" -> "method_renderer_mraid_custom_close_ignored"
            else -> return
        }

        logger.d("Unsupported MRAID feature invoked by creative: $feature ($placementType)")
        rendererTelemetry.track(metric, placementType.value)
    }

    /**
     * For an interstitial the listener closes the ad. For an inline placement the request is
     * rejected, which tracks a metric and sends onError(..., 'close') to the creative.
     */
    override fun onClose() {
        logger.d("mraid.close()")
        handleCreativeDismiss(
            rejectMetric = "method_renderer_mraid_close_rejected",
            rejectMessage = "Close is not supported",
            action = "close",
        )
    }

    /**
     * Two checks run in order, URL policy and then user touch. If either fails,
     * externalLinkHandler is never called. The click is tracked and the listener told only after
     * the handler reports success.
     */
    override fun onOpen(url: String) {
        logger.d("mraid.open(${url.toLogUrlSummary()})")

        // After this point only the URL returned by the policy is used, never the raw creative
        // string.
        val safeUrl = RendererClickUrlPolicy.toExternalUrl(url)
        if (safeUrl == null) {
            logger.w("Blocking mraid.open() with unsupported URL (${url.toLogUrlSummary()})")
            denyOpen("disallowed_scheme", "Unsupported URL")
            return
        }

        // The time since the last touch is read only in the success branch below, for click
        // telemetry.
        if (!webView.wasTouched()) {
            logger.w("Blocking mraid.open() without user touch")
            denyOpen("user_activation_required", "Open requires a user click")
            return
        }

        externalLinkHandler(safeUrl)
            .onSuccess {
                rendererTelemetry.trackWebViewClick(safeUrl, webView.millisSinceLastTouch())
                listener.onMraidOpenUrl(safeUrl)
            }
            .onFailure { error ->
                logger.e("Failed to open external URL (${safeUrl.toLogUrlSummary()})", error)
                rendererTelemetry.track("method_renderer_mraid_open_denied", "external_open_failed")
                reportMraidError("Failed to open URL", "open")
            }
    }

    /**
     * Logs carry only a URL summary and the length of the error text. The metric and the listener
     * call happen for every media type, and the listener receives the raw values.
     */
    override fun onContentError(mediaType: String, src: String, error: String) {
        val contentUrl = src.toLogUrlSummary()
        // Image failures are treated as optional assets and logged as warnings;
        // all other content errors are logged as errors.
        val isImageLoadFailure = mediaType == "image" || mediaType == "image-source"
        if (isImageLoadFailure) {
            logger.w("Optional creative asset failed to load, but the ad can usually still render: mediaType=$mediaType, src=$contentUrl, errorLength=${error.length}")
        } else {
            logger.e("Creative content error: mediaType=$mediaType, src=$contentUrl, errorLength=${error.length}")
        }
        rendererTelemetry.track("renderer_media_load_failure")
        listener.onMraidContentError(mediaType, src, error)
    }

    override fun onUnload() {
        logger.d("mraid.unload()")
        handleCreativeDismiss(
            rejectMetric = "method_renderer_mraid_unload_rejected",
            rejectMessage = "Unload is not supported",
            action = "unload",
        )
    }

    /**
     * Orientation properties reach the listener only for interstitials; inline placements only log
     * the request.
     */
    override fun onSetOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
        logger.d("mraid.setOrientationProperties(allowOrientationChange=$allowOrientationChange, forceOrientation=$forceOrientation)")
        when (placementType) {
            MraidPlacementType.INLINE -> {
                logger.d("setOrientationProperties ignored for inline placement")
            }
            MraidPlacementType.INTERSTITIAL -> {
                listener.onMraidOrientationProperties(allowOrientationChange, forceOrientation)
            }
        }
    }

    /**
     * Both denial metrics use the same reason, and the creative then receives onError with action
     * 'open'.
     */
    private fun denyOpen(reason: String, message: String) {
        rendererTelemetry.track("method_renderer_mraid_open_denied", reason)
        rendererTelemetry.track("renderer_click_blocked", reason)
        reportMraidError(message, "open")
    }

    /**
     * Called once the renderer has finished loading the page.
     */
    private fun markRendererLoadComplete() {
        // Because cleanup sets the state to HIDDEN, a load event arriving after cleanup also stops
        // here.
        if (_state.value != MraidState.LOADING) return
        updateState(MraidState.DEFAULT, updateJavaScript = false)
        // The state leaves LOADING before cached viewability is replayed.
        // updateAudioVolumeTracking starts the tracker only outside LOADING, so a viewable=true
        // cached before load starts audio tracking here.
        updatePositionsWhenLaidOut()
        // Replay signals cached before the renderer finished loading.
        cachedSignals.lastViewability?.let { viewable -> updateViewability(viewable) }
        cachedSignals.lastExposure?.let { exposure -> updateExposure(exposure) }
        listener.onMraidReady()
        // markReady can also be sent from updatePositions, so it is sent by whichever of the two
        // steps completes the gate's conditions last.
        creativeReadyGate.markRendererPrepared()
        fireCreativeReadyEventIfReady()
        logger.d("MRAID renderer load complete")
    }

    private fun handleCreativeDismiss(rejectMetric: String, rejectMessage: String, action: String) {
        when (placementType) {
            MraidPlacementType.INTERSTITIAL -> listener.onMraidClose()
            MraidPlacementType.INLINE -> {
                rendererTelemetry.track(rejectMetric)
                reportMraidError(rejectMessage, action)
            }
        }
    }

    /**
     * The new state is always stored and logged; the creative receives onStateChange only when
     * updateJavaScript is true.
     */
    private fun updateState(newState: MraidState, updateJavaScript: Boolean = true) {
        _state.value = newState
        if (updateJavaScript) {
            runMraidInternalJavaScript("onStateChange", newState.value.toJavaScriptArgument())
        }
        logger.d("State changed to $newState")
    }

    /**
     * Before load, the JavaScript call does nothing if the internal function is missing, and the
     * audio tracker stays off while LOADING. Both are made up for by the replay.
     */
    fun updateViewability(viewable: Boolean) {
        // Always cache; if it fires before window.mraid._internal is defined, replay in
        // markRendererLoadComplete.
        cachedSignals.lastViewability = viewable
        runMraidInternalJavaScript("onViewableChange", viewable.toString())
        updateAudioVolumeTracking(viewable)
    }

    /**
     * Pixel values are converted to dp at the current density; at 2.0, a 300 px wide visible
     * rectangle is sent as width 150.
     */
    fun updateExposure(exposure: ViewExposure) {
        cachedSignals.lastExposure = exposure
        val density = displayDensity()
        runMraidInternalJavaScript("onExposureChange", exposure.toJavaScriptArgument(density))
    }

    /**
     * Order matters here. updateViewability and updateExposure store values in cachedSignals, so
     * cachedSignals.reset() has to run after them or the false/none values would stay cached. The
     * scope is cancelled last, which ends the load observer.
     */
    fun cleanup() {
        logger.d("Cleaning up MRAID manager")

        context.unregisterComponentCallbacks(screenMetricsCallback)
        runMraidInternalJavaScript("dispose")
        // This also stops the audio tracker and sends a null volume, before the explicit stop
        // below.
        updateViewability(false)
        updateExposure(ViewExposure.none)
        audioVolumeTracker.stop()
        removePositionLayoutListener()
        creativeReadyGate.reset()
        hasSentDefaultPosition = false
        lastPushedScreenSizeDp = null
        lastSentPositionSizeDp = null
        // Drop cached signals so they are not replayed later.
        cachedSignals.reset()
        updateState(MraidState.HIDDEN, updateJavaScript = false)
        scope.cancel()
    }

    fun isCreativeReady(): StateFlow<Boolean> = isCreativeReady

    /**
     * viewable=true while still LOADING does nothing; the replay in markRendererLoadComplete
     * starts the tracker later.
     */
    private fun updateAudioVolumeTracking(viewable: Boolean) {
        if (viewable && _state.value != MraidState.LOADING) {
            audioVolumeTracker.start()
        } else if (!viewable) {
            audioVolumeTracker.stop()
            // Report audio volume as unknown instead of silent.
            runMraidInternalJavaScript("onAudioVolumeChange", "null")
        }
    }

    /**
     * Sizes are truncated to whole dp. For example, 1080x2400 px at density 2.75 gives 392x872,
     * sent as setScreenSize(392, 872), and also as setMaxSize for interstitials. Because
     * lastPushedScreenSizeDp starts null, the first configuration change always pushes.
     */
    private fun pushScreenMetrics() {
        val density = displayDensity()
        val dp = currentScreenSizeDp(density)
        if (dp == lastPushedScreenSizeDp) return
        lastPushedScreenSizeDp = dp
        val (width, height) = dp
        runMraidInternalJavaScript("setScreenSize", "$width, $height")
        if (placementType == MraidPlacementType.INTERSTITIAL) {
            runMraidInternalJavaScript("setMaxSize", "$width, $height")
        }
        logger.d("Screen metrics updated after configuration change: ${width}x${height}dp")
    }

    /**
     * Called only when the web view is attached and has a non-zero size; the position is pushed on
     * every call, while size-based messages are sent only on change.
     */
    private fun updatePositions() {
        val location = IntArray(2)
        webView.getLocationOnScreen(location)
        // getLocationOnScreen reports the AABB of a rotated view, not its natural origin;
        // invert via ViewScreenGeometry to get the (x, y) the creative should see.
        val rotation = ViewScreenGeometry.totalAxisAlignedRotationOf(webView) ?: 0
        val footprint = ViewScreenGeometry.screenFootprintOf(
            screenLocationOfTopLeft = location,
            width = webView.width,
            height = webView.height,
            rotationDegrees = rotation,
        )
        val density = displayDensity()
        // The footprint's origin in pixels is divided by density and truncated; left 541 px at
        // density 2.0 gives x = 270.
        val x = (footprint.left / density).toInt()
        val y = (footprint.top / density).toInt()
        val widthDp = (webView.width / density).toInt()
        val heightDp = (webView.height / density).toInt()

        val newSizeDp = widthDp to heightDp
        val previousSizeDp = lastSentPositionSizeDp
        // True on the first call too, because previousSizeDp is still null then.
        val sizeChanged = newSizeDp != previousSizeDp

        if (!hasSentDefaultPosition) {
            hasSentDefaultPosition = true
            runMraidInternalJavaScript("setDefaultPosition", "$x, $y, $widthDp, $heightDp")
        }

        runMraidInternalJavaScript("setCurrentPosition", "$x, $y, $widthDp, $heightDp")
        // Inline: maxSize tracks currentSize because the ad may resize within the publisher's slot.
        // Interstitial: setScreenSize covers maxSize, skip the redundant push.
        if (placementType == MraidPlacementType.INLINE && sizeChanged) {
            runMraidInternalJavaScript("setMaxSize", "$widthDp, $heightDp")
        }
        // Don't fire on first push.
        if (previousSizeDp != null && sizeChanged) {
            runMraidInternalJavaScript("onSizeChange", "$widthDp, $heightDp")
        }

        // Stored before the readiness check so the next layout pass compares against this size.
        lastSentPositionSizeDp = newSizeDp

        // Runs after hasSentDefaultPosition is set, so the gate can now see that the default
        // position went out.
        fireCreativeReadyEventIfReady()
    }

    // Layout listener is installed once.
    private fun updatePositionsWhenLaidOut() {
        // If the view is already laid out, positions are pushed right away; the listener below is
        // still added to catch later layout changes.
        if (hasValidPositionSize()) {
            updatePositions()
        }
        // Repeat calls reuse the existing listener, so layout events never trigger duplicate
        // pushes.
        if (positionLayoutListener != null) return

        // Fires on every layout change, including moves that keep the same size, so
        // setCurrentPosition follows the view's location.
        val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (hasValidPositionSize()) {
                updatePositions()
            }
        }
        webView.addOnLayoutChangeListener(listener)
        positionLayoutListener = listener
    }

    private fun removePositionLayoutListener() {
        // After this, positionLayoutListener is null, so a later updatePositionsWhenLaidOut would
        // install a new listener.
        positionLayoutListener?.let(webView::removeOnLayoutChangeListener)
        positionLayoutListener = null
    }

    private fun hasValidPositionSize(): Boolean {
        // A detached or zero-sized view has no meaningful position, so nothing is pushed for it.
        return webView.isAttachedToWindow && webView.width > 0 && webView.height > 0
    }

    private fun reportMraidError(message: String, action: String) {
        // Both arguments are quoted and escaped, for example onError('Unload is not supported',
        // 'unload').
        runMraidInternalJavaScript("onError", "${message.toJavaScriptArgument()}, ${action.toJavaScriptArgument()}")
    }

    // Calls window.mraid._internal.<method>(arguments) only if that function exists.
    private fun runMraidInternalJavaScript(method: String, arguments: String) {
        // The method name is inserted into the script unescaped and appears three times: twice in
        // the existence check and once in the call.
        webView.runJavaScript(
            "if(window.mraid&&window.mraid._internal&&window.mraid._internal.$method){window.mraid._internal.$method($arguments);}"
        )
    }

    /**
     * Produces a call with no arguments, such as markReady().
     */
    private fun runMraidInternalJavaScript(method: String) {
        runMraidInternalJavaScript(method, "")
    }

    private fun fireCreativeReadyEventIfReady() {
        // The sent flag is recorded before the JavaScript is queued, so a second attempt returns
        // here.
        if (!creativeReadyGate.canFire(hasSentDefaultPosition)) return
        creativeReadyGate.markCreativeReadySent()
        runMraidInternalJavaScript("markReady")
    }

    // Reads the window size from WindowManager; the metric strategy branches on API 30.
    private fun currentScreenSizeDp(density: Float): Pair<Int, Int> {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // On API 30 and above the current window bounds are used; on older versions the display's
        // real metrics are used.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = windowManager.currentWindowMetrics.bounds
            (bounds.width() / density).toInt() to (bounds.height() / density).toInt()
        } else {
            // If there is no default display, the metrics are copied from the resources' display
            // metrics instead.
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            val display = windowManager.defaultDisplay
            @Suppress("DEPRECATION")
            display?.getRealMetrics(metrics) ?: metrics.setTo(context.resources.displayMetrics)
            (metrics.widthPixels / density).toInt() to (metrics.heightPixels / density).toInt()
        }
    }

    // Falls back to 1 when the reported density is not positive.
    private fun displayDensity(): Float =
        context.resources.displayMetrics.density.takeIf { it > 0f } ?: 1f
}

/**
 * Encodes a Kotlin string as a single-quoted JavaScript argument.
 *
 * Escapes backslashes, single quotes, newlines, and carriage returns.
 *
 * @return The string wrapped in single quotes with special characters escaped.
 */
internal fun String.toJavaScriptArgument(): String =
    "'${
        this
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }'"

/**
 * Serializes the exposure state to a JSON object string.
 *
 * Converts pixel dimensions to density-independent pixels (DIP) using the provided [density].
 *
 * @return JSON string with the exposed percentage, the visible rectangle and null occlusion rectangles.
 */
internal fun ViewExposure.toJavaScriptArgument(density: Float): String {

    // Converts by division and truncation; 301 px at density 2.0 becomes 150.
    fun Int.toDensityIndependentPixels() = (this / density).toInt()

    // The percentage is inserted as is, without conversion to dp.
    val exposedPercentage = "\"exposedPercentage\":${this.exposedPercentage},"
    val visibleRectangleX = "\"x\":${visibleRectangle.x.toDensityIndependentPixels()},"
    val visibleRectangleY = "\"y\":${visibleRectangle.y.toDensityIndependentPixels()},"
    val visibleRectangleWidth = "\"width\":${visibleRectangle.width.toDensityIndependentPixels()},"
    val visibleRectangleHeight = "\"height\":${visibleRectangle.height.toDensityIndependentPixels()}"

    // The resulting JSON has no spaces, and occlusionRectangles is always null.
    return "{" +
            exposedPercentage +
            "\"visibleRectangle\":{$visibleRectangleX$visibleRectangleY$visibleRectangleWidth$visibleRectangleHeight}," +
            "\"occlusionRectangles\":null" +
            "}"
}
