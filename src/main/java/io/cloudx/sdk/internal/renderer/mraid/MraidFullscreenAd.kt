package io.cloudx.sdk.internal.renderer.mraid

import android.app.Activity
import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * Fullscreen MRAID ad.
 *
 * [load] loads the markup into [mraidWebView] within [LOAD_TIMEOUT]; [show] presents it
 * through [presenter]. For rewarded placements the MRAID close and the completion callback
 * are held back until the creative has stayed in the foreground for [closeButtonDelay].
 */
class MraidFullscreenAd internal constructor(
    private val context: Context,
    private val adm: String,
    private val mraidWebView: MraidWebView,
    private val closeButtonDelay: Duration,
    override val listener: FullscreenAd.Listener,
    private val rendererTelemetry: RendererTelemetry,
    /**
     * Whether this creative is a rewarded placement. When `true`, the MRAID close
     * is held back until [rewardEligible] and an early dismiss is reported as a forfeit.
     */
    private val isRewarded: Boolean,
    createMraidManager: (MraidManagerListener) -> MraidManager = { mraidListener ->
        MraidManager(
            context = context,
            webView = mraidWebView,
            externalLinkHandler = ExternalLinkHandlerImpl(context),
            listener = mraidListener,
            placementType = MraidPlacementType.INTERSTITIAL,
            rendererTelemetry = rendererTelemetry,
        )
    },
    private val advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
    createVisibilityTracker: (CoroutineScope) -> ViewabilityTracker = { scope -> createViewabilityTracker(mraidWebView, scope) },
    /** Surfaces the creative once it is shown. Defaults to [MraidAdActivity]. */
    private val presenter: FullscreenPresenter = object : FullscreenPresenter {
        override suspend fun present(context: Context, webView: MraidWebView, closeButtonDelay: Duration, onVisible: (() -> Unit)?) {
            MraidAdActivity.show(
                context,
                MraidPresentation(
                    webView = webView,
                    onVisible = onVisible,
                    closeButtonDelay = closeButtonDelay,
                    isRewarded = isRewarded,
                    rendererTelemetry = rendererTelemetry,
                ),
            )
        }
    },
    private val dismissContainer: () -> Boolean = { MraidAdActivity.dismissCurrent() },
    /**
     * Whether the presented creative is in the foreground. Passed to the watchdog and
     * pauses the reward-eligibility countdown while `false`.
     */
    private val foregroundSignal: StateFlow<Boolean> = MraidAdActivity.presentationForeground,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) : FullscreenAd {

    private companion object {
        /**
         * This limit covers the advertising-ID lookup and the HTML load together.
         */
        val LOAD_TIMEOUT = 10.seconds
    }

    private val scope = ThreadUtils.createMainImmediateScope(tag = "MraidFullscreenAd")
    private val logger = CXLogger.forComponent("MraidFullscreenAd")
    private val watchdog = MraidFullscreenWatchdog(
        scope = scope,
        closeButtonDelay = closeButtonDelay,
        rendererTelemetry = rendererTelemetry,
        foregroundSignal = foregroundSignal,
        timeSource = timeSource,
    )

    /** Set by [destroy] to gate callbacks and scope launches that may outlive the ad instance. */
    @Volatile private var destroyed = false

    // Declared before visibilityTracker, whose collectors forward values to this manager.
    private val mraidManager: MraidManager = createMraidManager(createMraidManagerListener())

    /** Forwards viewability and exposure to [mraidManager]. */
    private val visibilityTracker: ViewabilityTracker = createVisibilityTracker(scope).also { tracker ->
        tracker.isViewable.onEach { mraidManager.updateViewability(it) }.launchIn(scope)
        // Both collectors run in scope and stop when destroy cancels its children.
        tracker.exposure.onEach { mraidManager.updateExposure(it) }.launchIn(scope)
    }

    init {
        // Tell the presenting activity once the manager reports the creative ready.
        mraidManager.isCreativeReady()
            .onEach { ready -> if (ready) MraidAdActivity.markCreativeReady() }
            .launchIn(scope)
    }

    /** Lifecycle phase; decides which failure callback is delivered. */
    private enum class Phase { LOADING, PRESENTING, VISIBLE, ERRORED }

    private enum class PresentationTerminalEvent {
        /** The presenter returned normally. */
        DISMISSED,

        /** The presenter failed with an error. */
        FAILED,
    }

    /** Current lifecycle phase. */
    @Volatile
    private var phase: Phase = Phase.LOADING

    /** Whether [show] has been called. */
    private val showCalled: Boolean get() = phase != Phase.LOADING

    /** Whether the creative ever reached [Phase.VISIBLE]. Gates the close-before-viewable telemetry in [destroy]. */
    private val wasShown: Boolean get() = phase == Phase.VISIBLE || phase == Phase.ERRORED

    /** Whether the creative stayed in the foreground long enough to earn completion. */
    private var rewardEligible = false

    /** Set once the terminal listener callback has been delivered. */
    private var terminalReported = false

    /** True once the viewable impression fired. Gates renderer_close_before_viewable. */
    @Volatile
    private var viewableFired = false

    /** Child job of [scope] awaiting the first viewable impression. */
    private var viewableJob: Job? = null

    /**
     * Builds the [MraidManagerListener] that routes MRAID events to the listener,
     * the watchdog and the dismiss action.
     */
    private fun createMraidManagerListener(): MraidManagerListener = object : MraidManagerListener {
        override fun onMraidOpenUrl(url: String) {
            listener.onClick()
        }

        override fun onMraidReady() {
            // isAdPresented is true from the moment show is called, even before the creative is
            // visible.
            watchdog.onMraidReady(showCalled = showCalled)
        }

        /**
         * MRAID close requested by the creative. Dismisses the fullscreen container,
         * except for rewarded placements that are not yet eligible, where the close is ignored.
         */
        override fun onMraidClose() {
            // Non-rewarded placements always close on request. Rewarded ones ignore the close
            // until eligible, and the activity is told separately when closing becomes allowed.
            if (isRewarded && !rewardEligible) {
                logger.d("MRAID close gated -- reward not yet eligible")
                return
            }
            dismissContainer()
        }

        override fun onMraidOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
            MraidAdActivity.setOrientationProperties(allowOrientationChange, forceOrientation)
        }

        override fun onMraidContentError(mediaType: String, src: String, error: String) {
            // Content errors are not acted on.
        }
    }

    /**
     * Delivers the failure callback that matches the current phase: LOADING -> onLoadError,
     * PRESENTING -> onShowError, VISIBLE or ERRORED -> onHide.
     */
    private fun deliverPhaseFailure() {
        when (phase) {
            Phase.LOADING -> listener.onLoadError()
            Phase.PRESENTING -> listener.onShowError()
            Phase.VISIBLE, Phase.ERRORED -> listener.onHide()
        }
    }

    /** Runs [block] only if no terminal callback has been delivered yet. */
    private fun deliverTerminalOnce(block: () -> Unit) {
        if (terminalReported) return
        terminalReported = true
        block()
    }

    /**
     * Handles the end of the presentation. A dismiss after [Phase.VISIBLE] is a normal
     * close (with completion if eligible); anything else is a presentation failure.
     */
    private fun handlePresentationTerminalEvent(event: PresentationTerminalEvent) {
        if (destroyed) return
        // The flag is set before branching, so exactly one terminal callback leaves this method,
        // whatever the path.
        if (terminalReported) return
        terminalReported = true

        // Reached after observePostLoadError moved a visible ad to ERRORED and dismissed its
        // container. The failure telemetry was already emitted there, so only onHide remains.
        if (phase == Phase.ERRORED) {
            listener.onHide()
            return
        }

        // A dismiss before onAdVisible, or any presenter failure, counts as a show or load failure
        // for the current phase.
        if (event != PresentationTerminalEvent.DISMISSED || phase != Phase.VISIBLE) {
            reportPresentationFailure()
            return
        }

        // rewardEligible is also set for non-rewarded ads once the delay passes, so they receive
        // onComplete as well.
        if (rewardEligible) {
            listener.onComplete()
        } else if (isRewarded) {
            // Rewarded dismiss before eligibility: report the forfeit, still deliver onHide.
            rendererTelemetry.track("fullscreen_reward_forfeit")
        }
        listener.onHide()
    }

    /** Marks completion as earned and, for rewarded ads, allows closing. No-op after destroy or a terminal callback. */
    private fun markRewardEligible() {
        // Eligibility can no longer change once the ad has been destroyed or its terminal callback
        // has been delivered.
        if (destroyed) return
        if (terminalReported) return
        rewardEligible = true
        if (isRewarded) MraidAdActivity.markCloseAllowed()
    }

    /**
     * Waits for the WebView's unrecoverable-error signal after a successful load and
     * tears the ad down with the callback that fits the current phase.
     */
    private fun observePostLoadError() = scope.launch {
        // Suspends until the WebView first reports an unrecoverable error; later reports are not
        // observed.
        mraidWebView.hasUnrecoverableError.first { it }
        if (destroyed) return@launch
        watchdog.destroy()
        viewableJob?.cancel()
        // The WebView's own load error is preferred when one was recorded.
        val error = mraidWebView.lastLoadError.value
            ?: RendererError.UnrecoverableWebViewError("MraidWebView").toCloudXError()
        rendererTelemetry.emitRendererFailure(
            error,
            "renderer_render_failed",
            "post_load_failure",
        )
        when (phase) {
            Phase.VISIBLE -> {
                // On screen: close the container.
                phase = Phase.ERRORED
                // dismissContainer reports whether a container was closed. If one was, the
                // presenter returns and handlePresentationTerminalEvent delivers onHide via the
                // ERRORED branch.
                val dismissed = dismissContainer()
                if (dismissed) {
                    rendererTelemetry.track("renderer_fullscreen_crash_close")
                } else if (!terminalReported) {
                    // No container was dismissed, so deliver onHide here -- once.
                    terminalReported = true
                    listener.onHide()
                }
            }
            Phase.LOADING -> {
                if (!terminalReported) {
                    terminalReported = true
                    deliverPhaseFailure()
                }
            }
            Phase.PRESENTING -> {
                // Report the failure and close the container that may be opening.
                if (!terminalReported) {
                    // Setting the flag first means the later presenter return finds
                    // terminalReported set and does not report a second failure.
                    terminalReported = true
                    deliverPhaseFailure()
                }
                // Dismissed even when the callback was already delivered, so a container that is
                // still opening does not remain on screen.
                dismissContainer()
            }
            // ERRORED is only set in the VISIBLE branch above, which has already handled teardown.
            Phase.ERRORED -> Unit
        }
    }

    /**
     * Called when the presented creative becomes visible: reports show and impression,
     * then starts the reward-eligibility countdown.
     */
    internal fun onAdVisible() {
        if (destroyed) return
        if (terminalReported) return
        // Only the first visibility signal after show is acted on; repeats, and calls before show,
        // are ignored.
        if (phase != Phase.PRESENTING) return
        phase = Phase.VISIBLE
        watchdog.onAdVisible(viewableFired = viewableFired)
        rendererTelemetry.track("renderer_render_success")
        listener.onShow()
        // listener.onShow may destroy the ad, so the state is rechecked before the impression is
        // fired.
        if (destroyed) return
        mraidWebView.fireOmidImpression()
        listener.onImpression()

        // The impression callbacks may also destroy the ad, so the check is repeated before the
        // countdown starts.
        if (destroyed) return

        if (closeButtonDelay.isPositive()) {
            // Counts closeButtonDelay down only while the creative is in the foreground.
            scope.launch {
                // Example: with a 5s delay, 3s in the foreground, then backgrounded, the loop
                // resumes with 2s remaining at the next foreground edge.
                var remaining = closeButtonDelay
                if (!remaining.isPositive()) {
                    markRewardEligible()
                    return@launch
                }
                foregroundSignal.first { it }
                while (true) {
                    val foregroundStart = timeSource.markNow()
                    // A null result means no background edge arrived within the remaining time.
                    val stayedForeground = withTimeoutOrNull(remaining) {
                        foregroundSignal.first { !it }
                    }
                    if (stayedForeground == null) {
                        // The countdown ran out while in the foreground.
                        markRewardEligible()
                        break
                    }
                    // Backgrounded: subtract the time spent in the foreground and
                    // wait for the next foreground edge.
                    val consumed = foregroundStart.elapsedNow()
                    // The time spent in the background is never subtracted; only foreground time
                    // counts.
                    val next = remaining - consumed
                    if (!next.isPositive()) {
                        markRewardEligible()
                        break
                    }
                    remaining = next
                    foregroundSignal.first { it }
                }
            }
        } else {
            // With a zero or negative delay, completion is earned as soon as the ad is visible.
            markRewardEligible()
        }
    }

    /** Emits `renderer_render_failed` telemetry and the phase-appropriate listener callback. */
    private fun reportPresentationFailure() {
        rendererTelemetry.track("renderer_render_failed", "presentation_failure")
        deliverPhaseFailure()
    }

    /**
     * Idempotent teardown. After this call, no callbacks from this ad instance
     * reach the listener (gated by the [destroyed] flag). Synchronized so that
     * concurrent callers tear down only once.
     */
    @Synchronized
    override fun destroy() {
        if (destroyed) return
        destroyed = true
        // wasShown also covers ERRORED, so a creative that crashed while visible before its
        // viewable impression is still counted.
        if (wasShown && !viewableFired) {
            rendererTelemetry.track("renderer_close_before_viewable")
        }
        watchdog.destroy()
        // Children are cancelled before the cleanup coroutine is launched, so the cleanup itself
        // is not cancelled. The scope is cancelled only after cleanup completes.
        scope.coroutineContext.cancelChildren()
        // Releases the tracker, manager and WebView, then cancels the scope.
        scope.launch {
            // The nested finally blocks make sure the manager cleanup and the WebView destroy
            // still run if an earlier step throws.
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
            scope.cancel()
        }
    }

    override fun load() {
        // UTF-8 byte length of the markup, checked against the size limit.
        val admBytes = adm.toByteArray(Charsets.UTF_8).size
        // A markup that is too large fails without starting the watchdog or any load work.
        if (rendererTelemetry.trackAdmSizeRejection(admBytes)) {
            listener.onLoadError()
            return
        }

        mraidWebView.clickthroughEvent
            .onEach { listener.onClick() }
            .launchIn(scope)

        watchdog.onLoadStarted()

        // Advertising-ID lookup and HTML load together are capped by LOAD_TIMEOUT.
        scope.launch {
            // A null result means the timeout elapsed during either the advertising-ID lookup or
            // the HTML load.
            val result = withTimeoutOrNull(LOAD_TIMEOUT) {
                val adId = advertisingIdProvider.getAdvertisingId()
                mraidWebView.loadHtml(
                    html = adm,
                    advertisingId = adId?.advertisingId.orEmpty(),
                    lat = adId?.isLimitAdTrackingEnabled ?: true,
                )
            }

            if (result == null) {
                // Timeout -- treat as terminal load failure.
                watchdog.onLoadFailed()
                rendererTelemetry.track(
                    "renderer_load_failed",
                    "loading_indicator_timeout",
                )
                // Unlike the post-load paths, load failures are not gated by terminalReported or
                // destroyed.
                listener.onLoadError()
            } else {
                when (result) {
                    is CXResult.Success -> {
                        rendererTelemetry.track("renderer_creative_size_bytes", value = admBytes.toLong())
                        rendererTelemetry.track("renderer_load_success")
                        listener.onLoad()
                        // Watch for a WebView crash only after a successful load.
                        observePostLoadError()
                    }

                    is CXResult.Failure -> {
                        watchdog.onLoadFailed()
                        rendererTelemetry.emitRendererFailure(
                            result.error,
                            "renderer_load_failed", "initial_load_failure",
                        )
                        listener.onLoadError()
                    }
                }
            }
        }
    }

    override fun show(activity: Activity) {
        // Only the first show call has any effect; later calls, and calls after presentation
        // began, are ignored.
        if (phase != Phase.LOADING) return
        phase = Phase.PRESENTING

        watchdog.onShowCalled()

        // Waits for the first viewable impression; cancelled when the presentation ends.
        viewableJob = scope.launch {
            visibilityTracker.viewableImpression.first()
            viewableFired = true
            rendererTelemetry.track("renderer_viewable_impression")
            watchdog.onViewableImpression()
        }
        scope.launch {
            val terminalEvent = try {
                presenter.present(activity, mraidWebView, closeButtonDelay, ::onAdVisible)
                PresentationTerminalEvent.DISMISSED
            } catch (e: CancellationException) {
                // Scope cancellation is not a presentation failure.
                viewableJob?.cancel()
                throw e
            } catch (_: Throwable) {
                PresentationTerminalEvent.FAILED
            }
            // The viewable wait ends with the presentation whether it was dismissed or failed.
            viewableJob?.cancel()
            watchdog.onPresentationEnded()
            // The callback is delivered after the watchdog learns the presentation ended.
            handlePresentationTerminalEvent(terminalEvent)
        }
    }
}
