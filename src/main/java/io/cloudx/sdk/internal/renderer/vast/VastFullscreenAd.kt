/*
 * Loads, plays and tears down a fullscreen VAST video ad, for either interstitial or rewarded use.
 * load() runs a pipeline under a watchdog: it resolves wrappers, picks and downloads a media file,
 * leases it from the cache, probes its duration, wires a playback coordinator to the web view
 * through a bridge, and loads the player HTML. show() moves the phase to PRESENTING, starts the
 * viewability collectors and suspends in the presenter until the container ends. Container and
 * coordinator callbacks, all on the main-immediate scope, update the shared uiState flow that
 * drives countdown, skip, close and CTA, and they move from video to end cards on completion, skip
 * or the escape-hatch timer. Companion end cards gate close and reward on timed foreground
 * exposure, a generation counter drops stale end-card loads, and terminalReported makes sure the
 * listener gets at most one terminal callback before destroy() tears everything down.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.app.Activity
import android.content.Context
import android.media.MediaMetadataRetriever
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.bid.RewardPolicy
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.renderer.trackWebViewClick
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.endcard.VastEndCardController
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaCache
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaDownloader
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaFileSelector
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaLease
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The VAST full screen ad: resolves wrappers, selects and downloads the media file into the
 * [VastMediaCache], plays it through [VastWebView] driven by a [VastPlaybackCoordinator], and
 * shows end cards after the video. Presentation goes through the [VastPresenter] port.
 */
internal class VastFullscreenAd(
    private val context: Context,
    /** The VAST XML as delivered in the `adm` field. */
    private val adm: String,
    internal val vastWebView: VastWebView,
    config: PlayerConfig?,
    /** `true` for rewarded video, `false` for interstitial video. */
    internal val isRewarded: Boolean,
    omidCreativeInfo: OmidCreativeInfo,
    override val listener: FullscreenAd.Listener,
    private val rendererTelemetry: RendererTelemetry,
    private val timeProviderService: TimeProviderService = TimeProviderService(),
    private val externalLinkHandler: ExternalLinkHandler = ExternalLinkHandlerImpl(context) {
        /**
         * The handler is given a lambda rather than an activity, so it can ask for the activity
         * hosting vastWebView at the moment a link opens.
         */
        VastAdActivity.hostActivityFor(vastWebView)
    },
    private val resolver: VastWrapperResolver = VastWrapperResolver(
        VastParser(),
        CloudXHttpClient.rendererInstance(context),
    ),
    private val mediaCache: VastMediaCache = VastMediaCache.forContext(context),
    private val downloader: VastMediaDownloader = VastMediaDownloader(
        mediaCache,
        CloudXHttpClient.rendererInstance(context),
    ),
    createEventTracker: (CoroutineScope) -> VastEventTracker = {
        VastEventTracker(CloudXHttpClient.rendererInstance(context), it, rendererTelemetry)
    },
    createVisibilityTracker: (CoroutineScope) -> ViewabilityTracker = { createViewabilityTracker(vastWebView, it) },
    private val buildHarnessHtml: (String, Boolean) -> String = { url, muted ->
        VastVideoHtml.build(context, url, muted)
    },
    private val createBridge: (VastBridgeHandler) -> VastBridge = {
        VastBridge(it, rendererTelemetry = rendererTelemetry)
    },
    private val createOmidSession: (List<VastVerification>) -> OmidAdSession? = { verifications ->
        OmidSessionFactory.videoSession(
            vastWebView,
            verifications,
            omidCreativeInfo,
            OmidManager.instance(context),
            rendererTelemetry,
        )
    },
    private val probeMediaDurationSeconds: (File) -> Double? = { file ->
        val retriever = MediaMetadataRetriever()
        try {
            // The retriever reports the duration in milliseconds as a string, so "15500" becomes
            // 15.5 seconds; a missing, non-numeric or zero value gives null.
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.let { it / 1000.0 }
                ?.takeIf { it > 0.0 }
        } catch (e: Exception) {
            // Any failure to read the file gives null, and the pipeline then relies on the
            // coordinator's own duration.
            null
        } finally {
            try {
                // The retriever is released on both the success and the failure path; an exception
                // from release is swallowed so it cannot replace the probed result.
                retriever.release()
            } catch (e: Exception) {
                // A failed release does not affect the probed duration.
            }
        }
    },
    private val presenter: VastPresenter = VastAdActivity.asVastPresenter(),
    private val dismissContainer: () -> Boolean = dismissCurrentOf(VastAdActivity),
    private val screenWidthPx: Int = context.resources.displayMetrics.widthPixels,
    private val screenHeightPx: Int = context.resources.displayMetrics.heightPixels,
    /** Absolute target-bitrate override; `null` uses the bitrate for the current connection. */
    private val mediaTargetBitrateKbps: Int? = null,
    viewableImpressionDwell: Duration = VIEWABLE_IMPRESSION_DWELL,
    private val ioDispatcher: CoroutineDispatcher = ThreadUtils.IODispatcher,
) : FullscreenAd {

    // Callbacks, timers and collectors launch on this main-immediate scope, so the mutable state
    // below is written from one thread; destroy() cancels its children and then the scope itself.
    private val scope = ThreadUtils.createMainImmediateScope("VastFullscreenAd")

    // Set to the selected media URL once a file is chosen; error beacons and click macros both
    // carry it.
    private var assetUri: String? = null
    private var certControlSurface: CXDebugConfig.VastCertControlSurface? = null
    // One-shot latches so each control-timing metric is reported only for the first time its
    // control becomes usable.
    private var closeEnabledReported = false
    // Companion end-card state: load failure, the readiness-timeout timer, and whether the page
    // has loaded. Each is reset whenever a new card is shown.
    internal var companionLoadFailed = false
    internal var companionLoadJob: Job? = null
    internal var companionReady = false
    private var companionReadyJob: Job? = null
    // Created in loadPipeline after the media lease is held; it stays null if the pipeline fails
    // before that point.
    internal var coordinator: VastPlaybackCoordinator? = null

    // Volatile because destroy() is synchronized and may run outside the main scope, while
    // coroutines on the scope check this flag after each suspension.
    @Volatile
    internal var destroyed = false
    // Mute value sent to the web view and not yet confirmed by onVolumeChanged; null means no
    // change is in flight.
    private var dispatchedMuted: Boolean? = null
    // Reset for each card; when true, leaving the card does not fire its skip tracking.
    private var endCardClicked = false
    // Shared by three uses: the delayed close reveal, the asynchronous DEC card load, and the
    // companion threshold timer. It is cancelled whenever a new card is shown or the presentation
    // ends.
    private var endCardCloseJob: Job? = null
    internal var endCardController: VastEndCardController? = null

    /** Incremented whenever the end-card document changes, so stale callbacks can be ignored. */
    internal var endCardDocumentGeneration = 0L
    // True while an end-card document is loading or about to be; close, CTA and end-card clicks
    // are ignored while it is set.
    internal var endCardTransitionPending = false
    // Latches once the video part ends. After that, close leaves the current card instead of
    // firing the linear close event, and mute and skip are refused.
    private var endCardsPresented = false
    private var escapeHatchJob: Job? = null
    // Whether the ad is exposed enough on screen; updateCompanionExposure only runs companion
    // clocks while it is true.
    internal var exposedEnough = false
    private var impressionFired = false
    internal var mediaLease: VastMediaLease? = null
    // Set by loadPipeline for failures whose telemetry reason differs from the code's default
    // mapping; load() reads it when reporting the failure.
    private var mediaReasonOverride: String? = null
    private var omidSession: OmidAdSession? = null
    // True while the current card is a companion whose close and reward depend on measured
    // exposure rather than a fixed timer.
    private var policyCompanion = false
    private var presentationVisible = false
    private var resolvedAd: VastResolvedAd? = null
    // Read at dismissal: a dismissed, visible ad with this set gets onComplete before onHide.
    private var rewardEligible = false
    private var skipEnabledReported = false
    // Once true, no further load, show, hide or complete callbacks reach the listener.
    internal var terminalReported = false
    private var ttffReported = false
    internal var videoCompleted = false
    // Countdown UI updates are held back until the first frame is reported, so controls do not
    // appear over a blank player.
    private var videoPlaybackStarted = false

    // Read by destroy() to report a close before the viewable impression.
    @Volatile
    private var viewableFired = false
    private var viewableJob: Job? = null
    // Uptime at which the ad became visible; the TTFF and control-timing metrics measure from it,
    // and they are skipped while it is null.
    private var visibleAtMillis: Long? = null

    // Without a config the player delay is zero, which resolveRewardedSkipOffset treats as absent.
    private val playerSkipDelay: Duration = config?.skipDelay ?: Duration.ZERO
    private val rewardRequiresCompletion = config?.rewardPolicy == RewardPolicy.VideoComplete
    private val mutedByDefault = config?.mutedByDefault ?: false

    /** Custom CTA text from the bid; the SDK default is used when it is absent. */
    private val configuredCtaText = config?.ctaText

    private val orientation = config?.orientation
    private val decConfig = config?.decConfig
    private val companionTiming = config?.companionTiming
    // Applies only to rewarded ads. When set, the reward waits for companion exposure, video skip
    // is refused and no skip offset is reported to OMID.
    private val companionRewardDelay: Duration? =
        companionTiming?.rewardDelay?.takeIf { isRewarded }
    // True when the bid configures either companion close timing or a companion reward delay; it
    // disables the carousel default below.
    private val hasCompanionPolicy = companionTiming?.closeDelay != null || companionRewardDelay != null
    private val serverCards = config?.cards.orEmpty()

    // Both trackers are built on this ad's scope, so their work stops when destroy() cancels it.
    private val eventTracker: VastEventTracker = createEventTracker(scope)
    internal val visibilityTracker: ViewabilityTracker = createVisibilityTracker(scope)
    internal val viewableGate = VastViewableImpressionGate(viewableImpressionDwell)

    // Moves LOADING, then PRESENTING in show(), then VISIBLE in onAdVisible(), then ERRORED only
    // on a failure after it became visible.
    @Volatile
    internal var phase = Phase.LOADING
    // The mute state the user last asked for; it can run ahead of what the web view has confirmed.
    private var requestedMuted = mutedByDefault

    // Two clocks: one counts companion time on screen once the page is ready, the other counts
    // visible time spent waiting for the page to load.
    private val companionExposure = VastForegroundExposure(timeProviderService)
    private val companionLoadExposure = VastForegroundExposure(timeProviderService)
    // Exposure needed before close appears on a policy companion; it is recomputed per card in
    // showEndCard.
    private var companionCloseDelay: Duration = Duration.ZERO
    // -1 until the first card is shown, so next-card lookups start at index 0.
    private var endCardIndex = -1

    // Single source of truth for the container's controls; the presentation renders it and
    // observeControlTiming collects it for metrics.
    internal val uiState = MutableStateFlow(VastContainerUiState(muted = mutedByDefault, isRewarded = isRewarded))

    private val logger = CXLogger.forComponent(TAG)

    // ERRORED counts as shown because that phase is only entered from VISIBLE.
    private val wasShown: Boolean
        get() = phase == Phase.VISIBLE || phase == Phase.ERRORED

    internal enum class Phase { LOADING, PRESENTING, VISIBLE, ERRORED }

    private enum class PresentationTerminalEvent { DISMISSED, FAILED }

    // Rebuilt on each show with a fresh container listener bound to this ad.
    private fun buildPresentation(): VastPresentation {
        val clickThroughUrl = resolvedAd?.ad?.linear?.clickThroughUrl
        // The CTA button exists only when the creative declares a click-through.
        val ctaText = if (clickThroughUrl != null) configuredCtaText ?: DEFAULT_CTA_TEXT else null
        return VastPresentation(
            webView = vastWebView,
            ctaText = ctaText,
            orientation = orientation,
            uiState = uiState,
            listener = createContainerListener(),
            rendererTelemetry = rendererTelemetry,
        )
    }

    // Macros use the current playback position and the media URL; the third value is always null
    // here.
    private fun clickMacros(): VastMacroValues =
        VastMacroValues(coordinator?.position, assetUri, null)

    private fun createContainerListener(): VastPresentation.Listener = object : VastPresentation.Listener {
        override fun onClose() {
            // Close is ignored before the ad is visible and while an end card is loading, so a tap
            // cannot skip past a card that is still arriving.
            if (phase != Phase.VISIBLE || endCardTransitionPending) return
            // On end cards, or when the reward waits on companion exposure, close is honored only
            // while the button is actually shown.
            if ((endCardsPresented || companionRewardDelay != null) && !uiState.value.closeVisible) return
            // During video this fires the linear close event; on a card it fires the card's skip
            // tracking unless the card was clicked.
            if (!endCardsPresented) coordinator?.fireClose() else leaveCurrentEndCard()
            val controller = endCardController
            val next = endCardIndex + 1
            // The controller is still null during video, so close dismisses directly; on cards it
            // advances until none remain.
            if (controller != null && controller.cardAt(next) != null) {
                showEndCard(next)
            } else {
                // Bumping the generation makes any pending card load or CTA callback stale before
                // the container goes away.
                endCardDocumentGeneration++
                dismissContainer()
            }
        }

        override fun onControlsReady(controls: VastOverlayControls) {
            val session = omidSession ?: return
            // The previous set is cleared before the current controls are registered, so OMID does
            // not keep obstructions for views that were replaced.
            session.removeAllFriendlyObstructions()
            session.addFriendlyObstruction(controls.close, FriendlyObstructionPurpose.CLOSE_AD, "SDK close button")
            session.addFriendlyObstruction(controls.countdown, FriendlyObstructionPurpose.VIDEO_CONTROLS, "SDK countdown")
            session.addFriendlyObstruction(controls.skip, FriendlyObstructionPurpose.VIDEO_CONTROLS, "SDK skip button")
            controls.mute?.let {
                session.addFriendlyObstruction(it, FriendlyObstructionPurpose.VIDEO_CONTROLS, "SDK sound button")
            }
            controls.cardIndicator?.let {
                session.addFriendlyObstruction(it, FriendlyObstructionPurpose.OTHER, "SDK card position")
            }
            controls.cta?.let {
                session.addFriendlyObstruction(it, FriendlyObstructionPurpose.OTHER, "SDK CTA")
            }
            session.addFriendlyObstruction(controls.videoTapCatcher, FriendlyObstructionPurpose.OTHER, "SDK video tap surface")
            session.addFriendlyObstruction(
                controls.endCardTapCatcher,
                FriendlyObstructionPurpose.OTHER,
                "SDK end card tap surface",
            )
        }

        override fun onCtaClick() { openLinearClickThrough() }

        override fun onEndCardClick() {
            // Tap is honored only when the published state enables it, which showEndCard does for
            // companions with a click-through that do not route creative clicks themselves.
            if (!uiState.value.endCardTapEnabled) return
            val controller = endCardController ?: return
            val card = controller.cardAt(endCardIndex) ?: return
            val url = card.clickThroughUrl ?: return
            // Click tracking and the listener's onClick run only when the link actually opened.
            openClickThrough(url) {
                endCardClicked = true
                eventTracker.fireClickTrackings(card.clickTrackingUrls, clickMacros(), endCardIndex)
            }
        }

        override fun onPresentationVisibilityChanged(visible: Boolean) {
            presentationVisible = visible
            // Visibility pauses or resumes the companion clocks, and a return to visible can
            // complete a pending control-timing metric.
            updateCompanionExposure()
            if (visible) recordControlTiming(uiState.value)
        }

        override fun onSkip() {
            // Skip is refused after end cards start and for rewarded ads whose reward waits on
            // companion exposure.
            if (phase != Phase.VISIBLE || endCardsPresented || companionRewardDelay != null) return
            coordinator?.fireSkip()
            // The video is paused and the escape hatch cancelled so neither playback completion
            // nor the timer presents end cards a second time.
            vastWebView.pauseVideo()
            escapeHatchJob?.cancel()
            presentEndCards(dismissIfEmpty = true)
        }

        override fun onToggleMuted() { toggleMuted() }

        override fun onVideoClick() {
            openLinearClickThrough()
        }

        override fun onVisible() = onAdVisible()
    }

    private fun createCoordinatorListener() =
        object : VastPlaybackCoordinator.Listener {
            // A newly known duration moves the escape-hatch deadline; the UI is refreshed only
            // once frames are showing.
            override fun onDurationKnown(duration: Duration) {
                if (phase != Phase.VISIBLE || videoCompleted || endCardsPresented) return
                scheduleEscapeHatch()
                if (videoPlaybackStarted) {
                    uiState.value = playbackUiState(coordinator?.position ?: Duration.ZERO, duration)
                }
            }

            override fun onPlaybackCompleted() {
                if (destroyed || endCardsPresented) return
                // The viewable gate can count a completed video as viewed; the coordinator's
                // duration is passed, or zero when it has none.
                viewableGate.onCompletedWhileVisible(coordinator?.duration ?: Duration.ZERO)
                // Completion alone makes the ad reward-eligible unless the reward waits on
                // companion exposure, which updateCompanionExposure then decides.
                rewardEligible = companionRewardDelay == null
                videoCompleted = true
                escapeHatchJob?.cancel()
                presentEndCards(dismissIfEmpty = false)
            }

            override fun onPlaybackError(code: Int?, message: String) {
                if (destroyed) return
                // Playback errors are reported with the media error domain and the player's code,
                // which may be null.
                rendererTelemetry.track("renderer_render_failed", "post_load_failure", VAST_MEDIA_ERROR_DOMAIN, code)
                routePostLoadFailure()
            }

            override fun onPlaybackPaused() { escapeHatchJob?.cancel() }

            override fun onPlaybackPositionChanged(position: Duration, duration: Duration) {
                // Progress reaches the viewable gate before the guards, so it keeps counting after
                // end cards start.
                viewableGate.onPlaybackProgress(position)
                if (videoCompleted || endCardsPresented || phase != Phase.VISIBLE) return
                if (!videoPlaybackStarted) return
                uiState.value = playbackUiState(position, duration)
            }

            override fun onPlaybackResumed() {
                if (phase == Phase.VISIBLE && !videoCompleted && !endCardsPresented) scheduleEscapeHatch()
            }

            override fun onPlaybackStarted() {
                if (phase != Phase.VISIBLE) return
                // TTFF is measured from visibility to the first reported frame, and the impression
                // fires on that same first frame.
                reportTtff()
                fireImpression()
                // Listener callbacks in fireImpression can lead to destroy, so the flag is checked
                // again before touching state.
                if (destroyed) return
                videoPlaybackStarted = true
                val hasClickThrough = resolvedAd?.ad?.linear?.clickThroughUrl != null
                // The CTA and the video tap surface appear only when the creative has a
                // click-through.
                uiState.value = playbackUiState(
                    coordinator?.position ?: Duration.ZERO,
                    coordinator?.duration ?: Duration.ZERO,
                ).copy(
                    ctaVisible = hasClickThrough,
                    videoTapEnabled = hasClickThrough,
                )
            }

            // Example: the user mutes, so true is in flight, then unmutes before confirmation, so
            // requestedMuted is false. When true is confirmed, the two differ and false is sent at
            // once.
            override fun onVolumeChanged(muted: Boolean) {
                uiState.value = uiState.value.copy(muted = muted)
                val dispatched = dispatchedMuted
                dispatchedMuted = null
                // A newer local request that differs from the one just applied is sent right away.
                if (dispatched == null || requestedMuted == dispatched ||
                    phase != Phase.VISIBLE || videoCompleted || endCardsPresented || destroyed
                ) {
                    requestedMuted = muted
                    return
                }
                dispatchedMuted = requestedMuted
                vastWebView.setVideoMuted(requestedMuted)
            }
        }

    // Maps the current phase to the listener callback that matches it: hide once shown, load error
    // while loading, show error while presenting.
    private fun deliverPhaseFailure() {
        when (phase) {
            Phase.VISIBLE, Phase.ERRORED -> listener.onHide()
            Phase.LOADING -> listener.onLoadError()
            Phase.PRESENTING -> listener.onShowError()
        }
    }

    // Runs the block only for the first terminal outcome.
    private fun deliverTerminalOnce(block: () -> Unit) {
        if (terminalReported) return
        terminalReported = true
        block()
    }

    private fun fireErrorBeacon(vastErrorCode: Int) {
        // Error beacons need a resolved ad; before wrapper resolution succeeds nothing is sent.
        resolvedAd?.ad?.errorUrls?.let { eventTracker.fireError(it, vastErrorCode, assetUri) }
    }

    private fun fireImpression() {
        // The impression fires at most once, and never after a terminal callback or destroy.
        if (destroyed || terminalReported || impressionFired) return
        impressionFired = true
        coordinator?.fireImpression()
        omidSession?.fireImpression()
        listener.onImpression()
    }

    // Presentation ended, either by normal return or by failure. Companion clocks and timers are
    // stopped first, even when a terminal callback was already delivered.
    private fun handlePresentationTerminalEvent(terminalEvent: PresentationTerminalEvent) {
        if (destroyed) return
        if (policyCompanion) {
            // A last exposure update records time up to this point before both clocks are stopped.
            updateCompanionExposure()
            companionExposure.setActive(false)
            companionLoadExposure.setActive(false)
            policyCompanion = false
            companionReadyJob?.cancel()
            companionLoadJob?.cancel()
        }
        endCardCloseJob?.cancel()
        endCardCloseJob = null
        endCardTransitionPending = false
        if (terminalReported) return
        terminalReported = true
        // ERRORED means a post-load failure already closed the container, so only onHide is due.
        if (phase == Phase.ERRORED) {
            listener.onHide()
        } else if (terminalEvent == PresentationTerminalEvent.DISMISSED && phase == Phase.VISIBLE) {
            // A dismissed rewarded ad that never became eligible reports a forfeit; interstitials
            // that completed also reach onComplete.
            if (rewardEligible) {
                listener.onComplete()
            } else if (isRewarded) {
                rendererTelemetry.track("fullscreen_reward_forfeit")
            }
            listener.onHide()
        } else {
            // Failure, or a dismissal before the ad became visible, counts as a presentation
            // failure for the current phase.
            rendererTelemetry.track("renderer_render_failed", "presentation_failure")
            deliverPhaseFailure()
        }
    }

    private fun interstitialUiState(position: Duration, duration: Duration): VastContainerUiState {
        // The floor is null only when the skip offset is a percentage that cannot yet be resolved
        // and there is no player delay; then no countdown or skip is shown.
        val skipFloor = resolveSkipFloor(playerSkipDelay, resolvedAd?.ad?.linear?.skipOffset, duration)
            ?: return uiState.value.copy(
                countdownSeconds = null,
                countdownProgress = 0f,
                skipVisible = false,
                skipCountdown = false,
            )
        // Example: a 4 s video with no offset and no player delay has the default 5 s floor. At
        // 1.5 s the remaining 2.5 s gives countdown 3 and progress 0.625, and skip never appears.
        if (duration.isPositive() && skipFloor.inWholeMilliseconds >= duration.inWholeMilliseconds) {
            // The skip floor is not reached before the end: count down the remaining video.
            val remaining = (duration - position).coerceAtLeast(Duration.ZERO)
            return uiState.value.copy(
                countdownSeconds = if (remaining.isPositive()) ceil(remaining.toDouble(DurationUnit.SECONDS)).toInt() else null,
                countdownProgress = (remaining / duration).toFloat(),
                elapsedSeconds = position.toDouble(DurationUnit.SECONDS).coerceAtLeast(0.0),
                skipVisible = false,
                skipCountdown = false,
            )
        }
        // Example: a 5 s floor at position 1.2 s leaves 3.8 s, so the countdown shows 4 and
        // progress 0.76. At or past the floor, the countdown clears and skip appears.
        val untilSkip = skipFloor - position
        return if (untilSkip.isPositive()) {
            uiState.value.copy(
                countdownSeconds = ceil(untilSkip.toDouble(DurationUnit.SECONDS)).toInt(),
                countdownProgress = (untilSkip / skipFloor).toFloat(),
                elapsedSeconds = position.toDouble(DurationUnit.SECONDS).coerceAtLeast(0.0),
                skipVisible = false,
                skipCountdown = true,
            )
        } else {
            uiState.value.copy(countdownSeconds = null, skipVisible = true)
        }
    }

    private fun leaveCurrentEndCard() {
        // Fires the card's skip tracking unless the user clicked it, so a card counts either as
        // clicked or as skipped.
        val controller = endCardController ?: return
        val card = controller.cardAt(endCardIndex) ?: return
        if (!endCardClicked) eventTracker.fireEndCardSkip(card.skipUrls, clickMacros(), endCardIndex)
    }

    // Every failure returns before later resources are created, except the media lease, which
    // stays in mediaLease for destroy() to close.
    internal suspend fun loadPipeline(): CXResult<*> {
        // Cleared so a reason from an earlier run cannot leak into this run's failure telemetry.
        mediaReasonOverride = null
        val resolved = when (val resolution = resolver.resolve(adm)) {
            is CXResult.Failure -> {
                val vastCode = resolution.error.toVastErrorCode()
                // Only the wrapper error codes in WRAPPER_ERROR_CODES are reported as
                // wrapper-resolution failures; other parse errors are reported by load().
                if (vastCode != null && vastCode in WRAPPER_ERROR_CODES) {
                    rendererTelemetry.track("renderer_vast_wrapper_resolution", "failed", VAST_ERROR_DOMAIN, vastCode)
                }
                return resolution
            }
            is CXResult.Success -> resolution.value
        }
        resolvedAd = resolved
        // A positive wrapper depth means at least one wrapper was followed.
        if (resolved.wrapperDepth > 0) {
            rendererTelemetry.track("renderer_vast_wrapper_resolution", "resolved")
        }
        // Selection weighs the screen size and a target bitrate, which is either the override or a
        // value for the current connection type.
        val mediaFile = VastMediaFileSelector.select(
            resolved.ad.linear.mediaFiles,
            screenWidthPx,
            screenHeightPx,
            resolveMediaTargetBitrate(),
        )
        if (mediaFile == null) {
            mediaReasonOverride = "invalid_media_url"
            val failure = vastFailure(403, "No media file with a usable URL.")
            fireErrorBeacon(403)
            return failure
        }
        assetUri = mediaFile.url
        val file = when (val download = downloader.download(mediaFile)) {
            is CXResult.Failure -> {
                // Download errors without a VAST code are beaconed as 900.
                fireErrorBeacon(download.error.toVastErrorCode() ?: 900)
                return download
            }
            is CXResult.Success -> download.value
        }
        // NonCancellable keeps a load timeout from cancelling between acquiring the lease and
        // storing it, so destroy() can always close it.
        val lease = withContext(NonCancellable + ioDispatcher) {
            mediaCache.acquire(file).also { mediaLease = it }
        }
        // A null lease means the downloaded file is no longer in the cache.
        if (lease == null) {
            rendererTelemetry.track("renderer_vast_media_missing")
            val failure = vastFailure(405, "Downloaded VAST media is no longer available.")
            fireErrorBeacon(405)
            return failure
        }
        // Probing runs on the IO dispatcher; a null result leaves the coordinator without a probed
        // duration.
        val probedMediaDuration = withContext(ioDispatcher) { probeMediaDurationSeconds(file) }?.seconds
        val playbackCoordinator = VastPlaybackCoordinator(
            resolved.ad,
            mediaFile.url,
            mutedByDefault,
            eventTracker,
            rendererTelemetry,
            createCoordinatorListener(),
            probedMediaDuration,
        )
        coordinator = playbackCoordinator
        // Without a registered bridge the player cannot report events, so load fails before any
        // HTML is loaded.
        if (!vastWebView.registerBridge(createBridge(playbackCoordinator))) {
            return RendererError.BridgeUnsupported("VastWebView").toCloudXError().toFailure()
        }
        // The player HTML references the cached file through the web view's media URL and starts
        // with the configured mute state.
        val html = buildHarnessHtml(VastWebView.mediaUrlFor(file), mutedByDefault)
        val loadResult = vastWebView.loadVideoHtml(html)
        if (loadResult is CXResult.Success<*>) {
            if (resolved.wrapperDepth > 0) {
                rendererTelemetry.track("renderer_vast_wrapper_depth", resolved.wrapperDepth.toString())
            }
            // The OMID session is created only after the player HTML loads, and is shared with the
            // coordinator so it can forward playback events.
            playbackCoordinator.omidSession =
                createOmidSession(resolved.ad.verifications).also { omidSession = it }
            // The probed duration takes precedence over the coordinator's own duration, so percent
            // skip offsets resolve against the real file length.
            markOmidLoaded(probedMediaDuration ?: playbackCoordinator.duration)
        } else {
            fireErrorBeacon(405)
        }
        return loadResult
    }

    private fun markOmidLoaded(duration: Duration) {
        // Example: a resolved 5 s offset calls markLoaded(true, 5.0f); a null offset, as with a
        // companion reward delay, calls markLoaded(false, 0f).
        val skipOffset = when {
            isRewarded && companionRewardDelay != null -> null
            isRewarded -> resolveRewardedSkipOffset(playerSkipDelay, resolvedAd?.ad?.linear?.skipOffset, duration)
            else -> resolveSkipFloor(playerSkipDelay, resolvedAd?.ad?.linear?.skipOffset, duration)
        }
        omidSession?.markLoaded(
            skipOffset != null,
            ((skipOffset?.inWholeMilliseconds ?: 0L) / 1000.0).toFloat(),
        )
    }

    private fun observeControlTiming() {
        // The collector runs until the scope is cancelled and records each control-timing metric
        // the first time its condition holds.
        scope.launch { uiState.collect { recordControlTiming(it) } }
    }

    /** Routes an unrecoverable WebView error after load into the post-load failure path. */
    private fun observePostLoadError(): Job =
        scope.launch {
            // Suspends until the web view first reports an unrecoverable error; the failure is
            // then routed by the current phase.
            vastWebView.hasUnrecoverableError.first { it }
            if (destroyed) return@launch
            // Stopping the viewable job keeps a failed ad from reporting a viewable impression
            // later.
            viewableJob?.cancel()
            // The web view's last load error is preferred, with a generic unrecoverable error when
            // none is recorded.
            val error = vastWebView.lastLoadError.value
                ?: RendererError.UnrecoverableWebViewError("VastWebView").toCloudXError()
            rendererTelemetry.emitRendererFailure(error, "renderer_render_failed", "post_load_failure")
            fireErrorBeacon(405)
            routePostLoadFailure()
        }

    private fun onAdVisible() {
        // Runs only from PRESENTING, so a repeated visibility callback cannot restart playback.
        if (destroyed || terminalReported || phase != Phase.PRESENTING) return
        phase = Phase.VISIBLE
        visibleAtMillis = timeProviderService.uptimeMillis()
        observeControlTiming()
        rendererTelemetry.track("renderer_render_success")
        listener.onShow()
        // The onShow callback may destroy the ad, so video starts only if it is still alive.
        if (destroyed) return
        vastWebView.startVideo()
        // The first escape-hatch deadline uses whatever duration is known now; onDurationKnown
        // moves it later.
        scheduleEscapeHatch()
    }

    private fun openClickThrough(url: String, webViewTouchAtMs: Long? = null, fireTrackings: () -> Unit) {
        val result = externalLinkHandler(url)
        if (result.isSuccess) {
            // Example: a touch at uptime 1000 ms and an open at 1250 ms give 250 ms latency; a
            // missing or non-positive touch time gives null.
            val latency = webViewTouchAtMs
                ?.takeIf { it > 0L }
                ?.let { (timeProviderService.uptimeMillis() - it).coerceAtLeast(0L) }
            rendererTelemetry.trackWebViewClick(url, latency)
            fireTrackings()
            listener.onClick()
        }
        // Trackings run only on success; a failed open is reported separately and fires none.
        if (result.exceptionOrNull() != null) {
            rendererTelemetry.track("method_renderer_navigation_denied", "external_open_failed")
        }
    }

    private fun openLinearClickThrough() {
        // Linear clicks are ignored while an end card is loading.
        if (endCardTransitionPending) return
        val url = resolvedAd?.ad?.linear?.clickThroughUrl ?: return
        openClickThrough(url) { coordinator?.fireClickTrackings() }
    }

    private fun playbackUiState(position: Duration, duration: Duration): VastContainerUiState {
        // Rewarded ads show a close countdown, interstitials a skip countdown; both share the
        // controlsVisible rule below.
        val state = if (isRewarded) {
            val rewardedSkipOffset = if (companionRewardDelay != null) {
                null
            } else {
                resolveRewardedSkipOffset(playerSkipDelay, resolvedAd?.ad?.linear?.skipOffset, duration)
            }
            // Example: with a 15 s offset and no completion policy, reaching 15 s makes the ad
            // reward-eligible, even if the user closes before the end.
            if (rewardedSkipOffset != null && position >= rewardedSkipOffset && !rewardRequiresCompletion) {
                rewardEligible = true
            }
            rewardedUiState(position, duration, rewardedSkipOffset)
        } else {
            interstitialUiState(position, duration)
        }
        return state.copy(
            controlsVisible = state.countdownSeconds != null || state.skipVisible || state.closeVisible,
        )
    }

    private fun presentEndCards(dismissIfEmpty: Boolean) {
        // Only the first of completion, skip or the escape hatch presents end cards.
        if (endCardsPresented || destroyed || terminalReported) return
        endCardsPresented = true
        // Video controls are hidden at once so they do not linger during the end-card transition.
        uiState.value = uiState.value.copy(controlsVisible = false)
        val resolved = resolvedAd
        if (resolved == null) {
            dismissContainer()
            return
        }

        fun controller(resourceOverride: String? = null) = VastEndCardController(
            resolved.ad,
            decConfig,
            screenWidthPx,
            screenHeightPx,
            serverCards,
            resourceOverride,
        )

        val endCards = controller()
        // With no cards, skip dismisses at once, while completion or the escape hatch leaves a
        // fresh state with only close shown.
        if (endCards.cards.isEmpty()) {
            if (dismissIfEmpty) {
                dismissContainer()
            } else {
                uiState.value = VastContainerUiState(closeVisible = true, isRewarded = isRewarded)
            }
            return
        }
        // The transition flag blocks close and clicks until the first card starts loading in the
        // launched coroutine.
        endCardTransitionPending = true
        uiState.value = uiState.value.copy(
            countdownSeconds = null,
            skipVisible = false,
            closeVisible = false,
            ctaVisible = false,
            videoTapEnabled = false,
            endCardTapEnabled = false,
        )
        // The controller is set and card 0 shown in a new coroutine, after the current callback
        // has finished updating state.
        scope.launch {
            endCardController = endCards
            endCardTransitionPending = false
            showEndCard(0)
        }
    }

    internal fun recordControlTiming(state: VastContainerUiState) {
        // Nothing is recorded before the ad is visible.
        val visibleAt = visibleAtMillis ?: return
        val elapsed = (timeProviderService.uptimeMillis() - visibleAt).coerceAtLeast(0L)
        if (!isRewarded && state.skipVisible && !skipEnabledReported) {
            skipEnabledReported = true
            rendererTelemetry.track("renderer_time_to_skip_enabled_ms", null, null, null, elapsed)
        }
        // Close timing counts only when no further card follows, so the close that ends the
        // carousel is the one measured.
        val noMoreEndCards = if (endCardsPresented) endCardController?.cardAt(endCardIndex + 1) == null else true
        if (isRewarded && state.closeVisible && noMoreEndCards && presentationVisible && !closeEnabledReported) {
            closeEnabledReported = true
            rendererTelemetry.track("renderer_time_to_close_enabled_ms", null, null, null, elapsed)
        }
    }

    private fun reportTtff() {
        // The latch is set before the visibility check, so at most one attempt is made even when
        // visibleAtMillis is missing.
        if (ttffReported) return
        ttffReported = true
        val visibleAt = visibleAtMillis ?: return
        val elapsed = (timeProviderService.uptimeMillis() - visibleAt).coerceAtLeast(0L)
        rendererTelemetry.track("renderer_video_ttff_ms", null, null, null, elapsed)
    }

    private suspend fun resolveMediaTargetBitrate(): Int {
        // An explicit override skips the connection lookup, which otherwise runs on the IO
        // dispatcher.
        mediaTargetBitrateKbps?.let { return it }
        return withContext(ioDispatcher) {
            val connectionInfo = ConnectionInfoProvider.instance(context).getConnectionInfo()
            VastMediaFileSelector.bitrateForConnection(connectionInfo?.type)
        }
    }

    private fun rewardedUiState(
        position: Duration,
        duration: Duration,
        rewardedSkipOffset: Duration?,
    ): VastContainerUiState {
        // Once close has appeared it stays, and the countdown is cleared.
        if (uiState.value.closeVisible) {
            return uiState.value.copy(countdownSeconds = null, skipVisible = false)
        }
        // Example: no offset, a 30 s video at 12.4 s leaves 17.6 s, so the countdown shows 18 and
        // progress is about 0.587. With an unknown duration there is no countdown and progress is
        // 1.
        if (rewardedSkipOffset == null) {
            val remaining = (duration - position).coerceAtLeast(Duration.ZERO)
            return uiState.value.copy(
                countdownSeconds = if (duration.isPositive()) ceil(remaining.toDouble(DurationUnit.SECONDS)).toInt() else null,
                countdownProgress = if (duration.isPositive()) (remaining / duration).toFloat() else 1f,
                skipVisible = false,
                skipCountdown = false,
            )
        }
        // Example: a 15 s offset at 9.5 s leaves 5.5 s, so the countdown shows 6 and progress is
        // about 0.367. At or past the offset, close appears.
        val untilClose = rewardedSkipOffset - position
        return if (untilClose.isPositive()) {
            uiState.value.copy(
                countdownSeconds = ceil(untilClose.toDouble(DurationUnit.SECONDS)).toInt(),
                countdownProgress = (untilClose / rewardedSkipOffset).toFloat(),
                skipVisible = false,
                skipCountdown = false,
            )
        } else {
            uiState.value.copy(countdownSeconds = null, closeVisible = true)
        }
    }

    private fun routeEndCardCreativeClick(url: String, touchAtMs: Long): Boolean {
        // Returning false leaves the navigation to the web view, while true means the click was
        // handled here.
        if (endCardTransitionPending) return false
        val controller = endCardController ?: return false
        val card = controller.cardAt(endCardIndex) ?: return false
        openClickThrough(url, touchAtMs) {
            endCardClicked = true
            eventTracker.fireClickTrackings(card.clickTrackingUrls, clickMacros(), endCardIndex)
        }
        return true
    }

    private fun routeEndCardCtaClick(
        card: VastEndCardController.EndCard,
        index: Int,
        generation: Long,
        markerUrl: String,
        url: String,
        touchAtMs: Long,
    ): Boolean {
        // The navigation must come from this exact document (same generation, same card index, the
        // DEC kind and this document's marker URL) while the ad is visible and alive.
        if (destroyed || terminalReported || phase != Phase.VISIBLE || generation != endCardDocumentGeneration ||
            index != endCardIndex || card.kind != "dec" || url != markerUrl
        ) {
            return false
        }
        val clickThroughUrl = card.clickThroughUrl ?: return false
        openClickThrough(clickThroughUrl, touchAtMs) {
            // Clicked is marked only if the same document is still shown; tracking fires with the
            // original index in either case.
            if (generation == endCardDocumentGeneration && index == endCardIndex) endCardClicked = true
            eventTracker.fireClickTrackings(card.clickTrackingUrls, clickMacros(), index)
        }
        return true
    }

    private fun routePostLoadFailure() {
        // A failure after load ends the ad in a way that depends on how far presentation has gone.
        when (phase) {
            Phase.VISIBLE -> {
                phase = Phase.ERRORED
                // If the container was open and is now dismissed, the presenter's return delivers
                // onHide through the ERRORED branch; otherwise onHide is sent here.
                if (dismissContainer()) {
                    rendererTelemetry.track("renderer_fullscreen_crash_close")
                } else if (!terminalReported) {
                    terminalReported = true
                    listener.onHide()
                }
            }
            Phase.LOADING, Phase.PRESENTING -> {
                // Before the ad is visible, the matching load or show error goes out first, then
                // any container is dismissed.
                if (!terminalReported) {
                    terminalReported = true
                    deliverPhaseFailure()
                }
                dismissContainer()
            }
            Phase.ERRORED -> Unit
        }
    }

    /** Lets the user out if playback does not finish within the remaining duration plus slack. */
    private fun scheduleEscapeHatch() {
        // Example: at 10 s into a 30 s video the deadline is 20 s plus 5 s slack, so 25 s; with no
        // duration it is 60 s.
        escapeHatchJob?.cancel()
        val duration = coordinator?.duration ?: Duration.ZERO
        val position = coordinator?.position ?: Duration.ZERO
        val deadline = if (duration.isPositive()) {
            (duration - position).coerceAtLeast(Duration.ZERO) + ESCAPE_HATCH_SLACK
        } else {
            ESCAPE_HATCH_FALLBACK
        }
        escapeHatchJob = scope.launch {
            delay(deadline)
            // If playback stalls, end cards appear when the timer fires, and with none the close
            // button is shown instead of dismissing.
            presentEndCards(dismissIfEmpty = false)
        }
    }

    internal fun showEndCard(index: Int) {
        // An index with no card leaves the current state unchanged.
        val card = endCardController?.cardAt(index) ?: return
        // Every card gets a new generation, so older async loads and CTA handlers see a mismatch
        // and stop.
        val generation = ++endCardDocumentGeneration
        // A random document ID in the marker URL ties a CTA navigation to this one document.
        val ctaMarkerUrl = "https://end-card.example/end-card-cta?document=${UUID.randomUUID()}"
        endCardCloseJob?.cancel()
        companionReadyJob?.cancel()
        companionLoadJob?.cancel()
        companionExposure.reset()
        companionLoadExposure.reset()
        companionReady = false
        companionLoadFailed = false
        // A creative-click companion followed by more cards, without a bid companion policy, is
        // handled as a carousel companion with exposure-gated close.
        val carouselCompanion = !hasCompanionPolicy && index == 0 && card.routesCreativeClick &&
            endCardController?.cardAt(index + 1) != null
        val isLastCard = endCardController?.cardAt(index + 1) == null
        // Example: a last card with a 1 s configured delay waits 2 s; a card with a 3 s delay
        // followed by another waits 3 s.
        val closeDelay = maxOf(
            card.closeConfig?.delay ?: Duration.ZERO,
            if (isLastCard) 2.seconds else Duration.ZERO,
        )
        policyCompanion = card.kind == "companion" &&
            (hasCompanionPolicy || carouselCompanion || companionTiming?.requireCreativeReadiness == true)
        // The bid's companion close delay wins, then 5 s for a carousel companion, then the card
        // delay. A reward delay of 8 s with a 5 s close delay makes close wait 8 s.
        val companionDelay = companionTiming?.closeDelay ?: if (carouselCompanion) 5.seconds else closeDelay
        companionCloseDelay = maxOf(companionDelay, companionRewardDelay ?: Duration.ZERO)
        // Navigation handling is cleared until publish installs the handler for this card.
        vastWebView.setEndCardNavigationHandler(null)
        endCardIndex = index
        endCardClicked = false
        vastWebView.setEndCardPolicyEnabled(policyCompanion)
        vastWebView.setEndCardCreativeReadinessRequired(
            policyCompanion && companionTiming?.requireCreativeReadiness == true,
        )
        vastWebView.setEndCardPrimaryResource(
            if (policyCompanion) card.primaryResourceUrl else null,
            if (policyCompanion) card.primaryResourceKind else null,
        )

        // Publishes the card once its document is loaded: telemetry, click routing, creative view
        // tracking, a fresh UI state and close timing.
        fun publish() {
            rendererTelemetry.track("renderer_end_card_shown", card.kind)
            if (card.kind == "dec" && card.clickThroughUrl != null) {
                vastWebView.setEndCardCtaNavigationHandler(ctaMarkerUrl) { url, touchAtMs ->
                    routeEndCardCtaClick(card, index, generation, ctaMarkerUrl, url, touchAtMs)
                }
            } else {
                vastWebView.setEndCardNavigationHandler(
                    if (card.routesCreativeClick) ::routeEndCardCreativeClick else null,
                )
            }
            eventTracker.fireTrackingEvent(VastTrackingEvent.CREATIVE_VIEW, card.creativeViewUrls, clickMacros())
            // The next-card indicator is shown only on DEC cards.
            val hasNextCard = card.kind == "dec" && endCardController?.cardAt(index + 1) != null
            uiState.value = VastContainerUiState(
                closeVisible = !policyCompanion && !closeDelay.isPositive(),
                endCardTapEnabled = card.kind == "companion" && card.clickThroughUrl != null &&
                    !card.routesCreativeClick,
                cardPosition = if (card.kind == "dec") index + 1 else null,
                cardCount = endCardController?.cards?.size ?: 0,
                hasNextCard = hasNextCard,
                closeConfig = card.closeConfig,
            )
            endCardCloseJob?.cancel()
            // The companion counts as ready once the web view reports the page loaded; exposure
            // time starts only from then.
            if (policyCompanion) {
                companionReadyJob = scope.launch {
                    vastWebView.isPageLoaded.first { it }
                    companionReady = true
                    updateCompanionExposure()
                }
                updateCompanionExposure()
            } else if (closeDelay.isPositive()) {
                endCardCloseJob = scope.launch {
                    delay(closeDelay)
                    uiState.value = uiState.value.copy(closeVisible = true)
                }
            }
        }

        // Without HTML for the card nothing is loaded or published, though the card index and
        // flags above are already updated.
        val html = endCardController?.htmlForCard(index, ctaMarkerUrl) ?: return
        // Cards with a DEC config load asynchronously with controls cleared; a newer card showing
        // in the meantime makes this load stale, and it stops before publishing.
        if (card.decConfig != null) {
            endCardTransitionPending = true
            uiState.value = VastContainerUiState()
            endCardCloseJob = scope.launch {
                vastWebView.loadEndCardHtml(html)
                if (generation != endCardDocumentGeneration) return@launch
                endCardTransitionPending = false
                publish()
            }
        } else {
            try {
                vastWebView.loadEndCardHtml(html)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Load errors on non-policy cards propagate; on a policy companion they mark the
                // load failed and show only close.
                if (!policyCompanion) throw e
                logger.e("Companion document load failed", e)
                companionLoadFailed = true
                uiState.value = VastContainerUiState(closeVisible = true)
                return
            }
            publish()
        }
    }

    internal fun toggleMuted() {
        // Mute changes are accepted only while the video is visible and playing.
        if (phase != Phase.VISIBLE || videoCompleted || endCardsPresented || destroyed) return
        requestedMuted = !requestedMuted
        // Only one mute change is in flight; newer requests are applied when it is confirmed.
        if (dispatchedMuted == null) {
            dispatchedMuted = requestedMuted
            vastWebView.setVideoMuted(requestedMuted)
        }
    }

    private fun trackVastFailure(
        vastCode: Int,
        parseReasonOverride: String? = null,
        mediaReasonOverride: String? = null,
    ) {
        rendererTelemetry.track("renderer_vast_error_code", vastCode.toString())
        // A parse reason, explicit or mapped from 100, 102 or 303, is reported as a parse error
        // and stops there.
        val reason = parseReasonOverride
            ?: when (vastCode) {
                100 -> "malformed_xml"
                102 -> "version_unsupported"
                303 -> "no_ad"
                else -> null
            }
        if (reason != null) {
            rendererTelemetry.track("renderer_vast_parse_error", reason)
            return
        }
        // Otherwise a media reason, explicit or mapped from 201 or 403, is reported as an
        // incompatible-media failure; other codes report only the error code.
        val media = mediaReasonOverride
            ?: when (vastCode) {
                201 -> "no_linear_creative"
                403 -> "no_supported_media"
                else -> null
            }
        if (media != null) rendererTelemetry.track("renderer_no_compatible_media", media)
    }

    /** Re-evaluates companion exposure: load timeout, reward eligibility and close availability. */
    internal fun updateCompanionExposure() {
        // Does nothing unless the current card is a policy companion.
        if (!policyCompanion) return
        val exposed = phase == Phase.VISIBLE && !destroyed && presentationVisible && exposedEnough
        // The load clock runs only while exposed and waiting for a page that has neither loaded
        // nor failed.
        companionLoadExposure.setActive(exposed && !companionReady && !companionLoadFailed)
        companionLoadJob?.cancel()
        // Example: after 4000 ms of exposed waiting, 6000 ms of the 10 s budget remain; at zero or
        // below, the companion is treated as failed and close appears.
        val loadRemainingMs = COMPANION_LOAD_TIMEOUT.inWholeMilliseconds - companionLoadExposure.elapsedMs
        if (!companionReady && !companionLoadFailed && loadRemainingMs <= 0L) {
            companionLoadFailed = true
            logger.e("Companion document readiness timed out; allowing exit without exposure-dependent reward")
            rendererTelemetry.track("renderer_companion_fallback", "companion_readiness_timeout")
            uiState.value = uiState.value.copy(countdownSeconds = null, closeVisible = true)
        }
        // A timer re-runs this check when the load budget would run out, as long as the wait is
        // still being exposed.
        if (exposed && !companionReady && !companionLoadFailed) {
            companionLoadJob = scope.launch {
                delay(loadRemainingMs)
                updateCompanionExposure()
            }
        }
        // The exposure clock runs only while the ready page is exposed.
        val exposing = exposed && companionReady && !companionLoadFailed
        companionExposure.setActive(exposing)
        endCardCloseJob?.cancel()
        val elapsedMs = companionExposure.elapsedMs
        // Reward and close are decided only once exposure has been observed.
        if (companionExposure.observed) {
            val rewardDelay = companionRewardDelay
            // Reward needs a completed video, the first card, enough exposure and no load failure.
            if (rewardDelay != null && videoCompleted && endCardIndex == 0 &&
                elapsedMs >= rewardDelay.inWholeMilliseconds && !companionLoadFailed
            ) {
                rewardEligible = true
            }
            if (elapsedMs >= companionCloseDelay.inWholeMilliseconds) {
                uiState.value = uiState.value.copy(closeVisible = true)
            }
        }
        // Companion cards never show a countdown.
        uiState.value = uiState.value.copy(countdownSeconds = null)
        // Example: close due at 8000 ms, reward at 5000 ms, 3000 ms elapsed: the next check is
        // scheduled 2000 ms later, at the reward threshold.
        val closeDueMs = companionCloseDelay.inWholeMilliseconds.takeIf { elapsedMs < it }
        val rewardDueMs = companionRewardDelay?.inWholeMilliseconds?.takeIf { !rewardEligible && elapsedMs < it }
        val nextDueMs = listOfNotNull(closeDueMs, rewardDueMs).minOrNull()
        if (exposing && nextDueMs != null) {
            endCardCloseJob = scope.launch {
                delay(nextDueMs - elapsedMs)
                updateCompanionExposure()
            }
        }
    }

    @Synchronized
    override fun destroy() {
        // The synchronized check-and-set makes teardown run once, even if destroy is called again.
        if (destroyed) return
        destroyed = true
        endCardController = null
        endCardTransitionPending = false
        val surface = certControlSurface
        // The debug control surface is cleared only if it still belongs to this ad.
        if (surface != null && CXDebugConfig.vastCertControlSurface === surface) {
            CXDebugConfig.vastCertControlSurface = null
        }
        certControlSurface = null
        // A shown ad closing before its viewable impression is reported once here.
        if (wasShown && !viewableFired) {
            rendererTelemetry.track("renderer_close_before_viewable")
        }
        // The coordinator resolves any pending viewability outcome and reports events that never
        // fired before its timers stop.
        coordinator?.fireNotViewableIfUnresolved()
        coordinator?.reportUnfiredEvents()
        // Only children are cancelled, so the scope stays active for the teardown coroutine. The
        // nested finally blocks run each step even if an earlier one throws, and the scope is
        // cancelled when teardown completes.
        scope.coroutineContext.cancelChildren()
        scope
            .launch {
                try {
                    visibilityTracker.destroy()
                } finally {
                    try {
                        omidSession?.finish()
                    } finally {
                        try {
                            vastWebView.destroy()
                        } finally {
                            // The lease is closed on the IO dispatcher.
                            withContext(ioDispatcher) {
                                mediaLease?.close()
                                mediaLease = null
                            }
                        }
                    }
                }
            }
            .invokeOnCompletion { scope.cancel() }
    }

    override fun load() {
        // The ADM size is measured in UTF-8 bytes; a rejected size, empty or oversized, fails
        // before any network work.
        val admBytes = adm.toByteArray(Charsets.UTF_8).size
        if (rendererTelemetry.trackAdmSizeRejection(admBytes)) {
            trackVastFailure(100, if (admBytes == 0) "empty_vast" else "oversize_adm")
            listener.onLoadError()
            return
        }
        // Bridge-support gate.
        if (!vastWebView.isBridgeSupported()) {
            logger.e("load fail: BRIDGE_UNSUPPORTED (isBridgeSupported=false)")
            rendererTelemetry.track("renderer_load_failed", "bridge_unsupported")
            listener.onLoadError()
            return
        }
        scope.launch {
            // A null result means the 30 s watchdog cancelled the pipeline. Any lease it already
            // holds stays in mediaLease for destroy().
            when (val loaded = withTimeoutOrNull(LOAD_TIMEOUT) { loadPipeline() }) {
                null -> {
                    logger.e("load fail: LOAD_TIMEOUT after $LOAD_TIMEOUT")
                    rendererTelemetry.track("renderer_load_failed", "loading_indicator_timeout")
                    listener.onLoadError()
                }
                is CXResult.Success -> {
                    rendererTelemetry.track("renderer_creative_size_bytes", null, null, null, admBytes.toLong())
                    rendererTelemetry.track("renderer_load_success")
                    listener.onLoad()
                    // The post-load error watcher starts only after a successful load.
                    observePostLoadError()
                }
                is CXResult.Failure -> {
                    logger.e("load fail (pipeline): error=${loaded.error} vastCode=${loaded.error.toVastErrorCode()}")
                    // Failures with a VAST code are reported with the VAST domain and mapped
                    // reasons; other failures are reported from the error itself.
                    val vastCode = loaded.error.toVastErrorCode()
                    if (vastCode != null) {
                        rendererTelemetry.track(
                            "renderer_load_failed",
                            "initial_load_failure",
                            VAST_ERROR_DOMAIN,
                            vastCode,
                        )
                        trackVastFailure(
                            vastCode,
                            mediaReasonOverride = mediaReasonOverride ?: loaded.error.toVastMediaReason(),
                        )
                    } else {
                        rendererTelemetry.emitRendererFailure(
                            loaded.error,
                            "renderer_load_failed",
                            "initial_load_failure",
                        )
                    }
                    listener.onLoadError()
                }
            }
        }
    }

    override fun show(activity: Activity) {
        // Set before presenting, so onAdVisible accepts the container's visibility callback.
        phase = Phase.PRESENTING
        registerCertControlSurface()
        scope.launch {
            // This collector runs for the life of the scope, feeding exposure into the ad, unlike
            // the viewable feeder below.
            visibilityTracker.exposure.collect(ExposedEnoughCollector(this@VastFullscreenAd))
        }
        viewableJob = scope.launch {
            val visibilityFeeder = launch {
                visibilityTracker.exposure.collect(ViewableGateCollector(this@VastFullscreenAd))
            }
            // Suspends until the gate first reports the ad as viewable; the feeder is then
            // cancelled, so the impression fires once.
            viewableGate.viewable.first()
            visibilityFeeder.cancel()
            if (destroyed) return@launch
            viewableFired = true
            coordinator?.fireViewableImpression()
            rendererTelemetry.track("renderer_viewable_impression")
        }
        scope.launch {
            val terminalEvent = try {
                // present suspends until the container ends; a normal return counts as a dismissal
                // and any exception other than cancellation as a failure.
                presenter.present(activity, buildPresentation())
                PresentationTerminalEvent.DISMISSED
            } catch (cancelled: CancellationException) {
                // On cancellation the viewable job is stopped and cancellation propagates, so no
                // terminal event is handled.
                viewableJob?.cancel()
                throw cancelled
            } catch (failure: Throwable) {
                PresentationTerminalEvent.FAILED
            }
            viewableJob?.cancel()
            handlePresentationTerminalEvent(terminalEvent)
        }
    }

    private fun registerCertControlSurface() {}

    companion object {
        const val DEFAULT_CTA_TEXT = "Learn More"

        const val TAG = "VastFullscreenAd"

        /** Failure domain for VAST error codes. */
        const val VAST_ERROR_DOMAIN = "io.cloudx.vast"

        /** Failure domain for media playback errors. */
        const val VAST_MEDIA_ERROR_DOMAIN = "io.cloudx.vast.media"

        const val VIEWABLE_IMPRESSION_VISIBLE_PERCENT: Float = 50f

        /** [load]'s watchdog window. */
        val LOAD_TIMEOUT: Duration = 30.seconds

        /**
         * Maximum exposed time to wait for a companion page before it is treated as failed.
         */
        val COMPANION_LOAD_TIMEOUT: Duration = 10.seconds

        /**
         * Added to the remaining video time before the escape hatch fires.
         */
        val ESCAPE_HATCH_SLACK: Duration = 5.seconds

        /** Escape-hatch delay used when the media duration is unknown. */
        val ESCAPE_HATCH_FALLBACK: Duration = 60.seconds

        /**
         * Default dwell passed to the viewable-impression gate.
         */
        val VIEWABLE_IMPRESSION_DWELL: Duration = 2.seconds

        /** VAST wrapper error codes reported as wrapper-resolution failures. */
        val WRAPPER_ERROR_CODES: Set<Int> = setOf(300, 301, 302)
    }
}
