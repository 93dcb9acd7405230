/*
 * Loads and plays an inline VAST video banner. load() checks the adm size, then awaits the
 * pipeline's VastAdLoadResult and reports either loaded or error to the adapter listener.
 * loadPipeline resolves wrappers, picks and downloads a media file, leases it from the cache,
 * registers the JavaScript bridge and loads the video page into the web view, then builds the
 * container view. After a successful load, a viewability tracker on that container drives the
 * impression, the start of playback, the pause and resume calls and the viewable beacon. A
 * VastPlaybackCoordinator listener feeds playback events back into this class. The scope, the
 * destroyed flag and the media lease are shared by all these steps. destroy() cancels the work and
 * releases everything in a fixed order.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaCache
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaDownloader
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaFileSelector
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaLease
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlin.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Inline (banner/MREC) VAST video: resolves wrappers, selects and downloads the media file, and
 * plays it muted in a [VastWebView] inside a container with a tap overlay (click-through) and a
 * mute control. Playback starts with the on-screen impression and pauses while the banner is
 * not visible enough.
 */
internal class VastBidBanner(
    private val context: Context,
    private val adm: String,
    private val adapterListener: CloudXAdViewAdapterListener,
    private val webView: VastWebView,
    playerConfig: PlayerConfig?,
    private val omidCreativeInfo: OmidCreativeInfo,
    internal val rendererTelemetry: RendererTelemetry,
    private val widthPx: Int,
    private val heightPx: Int,
    private val omidInlineVideoEnabled: Boolean = false,
    private val externalLinkHandler: ExternalLinkHandler = ExternalLinkHandlerImpl(context) { null },
    private val createVisibilityTracker: (View) -> ((kotlinx.coroutines.CoroutineScope) -> ViewabilityTracker) =
        ::viewabilityTrackerFactory,
) : CloudXAdViewAdapter() {

    // Main-thread scope shared by the load, the observers and the event tracker; destroy() cancels
    // its children and finally the scope itself.
    private val scope = ThreadUtils.createMainImmediateScope(TAG)
    private val httpClient = CloudXHttpClient.rendererInstance(context)
    private val mediaCache = VastMediaCache.forContext(context)
    private val resolver = VastWrapperResolver(VastParser(), httpClient)
    private val downloader = VastMediaDownloader(mediaCache, httpClient)
    // Beacons go out on the banner's own scope, so they stop once that scope is cancelled.
    private val eventTracker = VastEventTracker(httpClient, scope, rendererTelemetry)
    /** Measures the banner's container (the video and its overlay), once it exists. */
    private var visibilityTracker: ViewabilityTracker? = null
    // Receives playback progress and completion, and emits on viewable once the
    // viewable-impression rule is met.
    internal val viewableGate = VastViewableImpressionGate()

    /** Inline video starts muted unless the bid says otherwise. */
    private var muted = playerConfig?.mutedByDefault ?: true

    // Volatile because destroy() is synchronized and may run from another thread; every coroutine
    // checks it before acting.
    @Volatile
    internal var destroyed = false

    /** Set once playback completed or failed; the watchdog then leaves the banner alone. */
    @Volatile
    internal var playbackTerminal = false
    // Cache lease that keeps the downloaded file available while it plays; destroy() closes it on
    // the IO dispatcher.
    internal var mediaLease: VastMediaLease? = null

    // Set once the listener has heard a load result; if destroy() comes first, a leak event is
    // tracked instead.
    private var terminalDelivered = false
    private var resolvedAd: VastAd? = null
    private var assetUri: String? = null
    private var coordinator: VastPlaybackCoordinator? = null
    private var omidSession: OmidAdSession? = null
    private var container: VastInlineBannerContainer? = null
    // Makes sure the impression and the video start happen at most once.
    private var impressionFired = false
    private var playbackStarted = false
    // Last visibility reported to updatePlaybackVisibility, used to ignore repeated reports of the
    // same state.
    private var visible = false
    private var watchdogJob: Job? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Counts UTF-8 bytes, not characters, so multi-byte markup counts at its encoded size.
        val admBytes = adm.toByteArray(Charsets.UTF_8).size
        // When the size is rejected, the listener gets an error at once and no coroutine is
        // launched; a size of zero gets the empty-adm message.
        if (rendererTelemetry.trackAdmSizeRejection(admBytes)) {
            terminalDelivered = true
            adapterListener.onAdError(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                    if (admBytes == 0) "VAST banner adm is empty." else "VAST banner adm exceeds 8388608 bytes.",
                ),
            )
            return
        }
        // The listener is called on the main scope, after the pipeline has finished.
        scope.launch {
            when (val result = loadPipelineResult()) {
                is VastAdLoadResult.Loaded -> {
                    rendererTelemetry.track("renderer_creative_size_bytes", value = admBytes.toLong())
                    rendererTelemetry.track("renderer_load_success")
                    terminalDelivered = true
                    // The web view is only made visible once the load has succeeded.
                    webView.visibility = View.VISIBLE
                    adapterListener.onAdLoaded(result.container.view)
                    // The pipeline set container before returning Loaded, so the visibility
                    // tracker measures the container and not just the web view.
                    observeVisibility()
                    observePostLoadError()
                }
                is VastAdLoadResult.Failed -> {
                    logger.w("VAST banner load failed: ${result.error.formattedMessage}", result.error.cause)
                    rendererTelemetry.emitRendererFailure(result.error, "renderer_load_failed", "initial_load_failure")
                    terminalDelivered = true
                    adapterListener.onAdError(result.error)
                }
            }
        }
    }

    // Each step returns Failed at its first failure, and later steps are skipped. Fields are
    // filled in as the steps go, so destroy() and the error beacons can use whatever exists so
    // far.
    internal suspend fun loadPipeline(): VastAdLoadResult {
        val resolved = when (val resolution = resolver.resolve(adm)) {
            is CXResult.Failure -> return VastAdLoadResult.Failed(resolution.error)
            is CXResult.Success -> resolution.value.ad
        }
        // Stored before any later step can fail, so fireDisplayErrorBeacon can reach the ad's
        // error URLs.
        resolvedAd = resolved
        val mediaFile = VastMediaFileSelector.select(resolved.linear.mediaFiles, widthPx, heightPx)
        if (mediaFile == null) {
            // Error 403 goes to the error URLs when the selector finds no usable file for the
            // widthPx by heightPx slot.
            eventTracker.fireError(resolved.errorUrls, 403, null)
            return VastAdLoadResult.Failed(vastFailure(403, "No media file with a usable URL.").error)
        }
        assetUri = mediaFile.url
        val file = when (val download = downloader.download(mediaFile)) {
            is CXResult.Failure -> {
                // Uses the VAST code carried by the download error, or 900 when there is none.
                eventTracker.fireError(resolved.errorUrls, download.error.toVastErrorCode() ?: 900, assetUri)
                return VastAdLoadResult.Failed(download.error)
            }
            is CXResult.Success -> download.value
        }
        // The file may have been evicted after the download finished; a null lease becomes error
        // 405.
        val lease = withContext(ThreadUtils.IODispatcher) { mediaCache.acquire(file) }
        mediaLease = lease
        if (lease == null) {
            fireDisplayErrorBeacon()
            return VastAdLoadResult.Failed(vastFailure(405, "Downloaded VAST media is no longer available.").error)
        }
        // Starts with the current muted state; the listener built below routes its callbacks back
        // into this banner.
        val playbackCoordinator = VastPlaybackCoordinator(
            resolved,
            mediaFile.url,
            muted,
            eventTracker,
            rendererTelemetry,
            createCoordinatorListener(),
            isFullscreen = false,
        )
        coordinator = playbackCoordinator
        // If registration fails, Failed is returned without firing a VAST error beacon.
        if (!webView.registerBridge(VastBridge(playbackCoordinator, rendererTelemetry))) {
            return VastAdLoadResult.Failed(RendererError.BridgeUnsupported("VastWebView").toCloudXError())
        }
        // The page plays the leased local file through the URL from VastWebView.mediaUrlFor, with
        // the same muted flag.
        when (val loaded = webView.loadVideoHtml(VastVideoHtml.build(context, VastWebView.mediaUrlFor(file), muted))) {
            is CXResult.Failure -> {
                fireDisplayErrorBeacon()
                return VastAdLoadResult.Failed(loaded.error)
            }
            is CXResult.Success -> Unit
        }
        // An OMID session is only opened when inline OMID video is enabled; it is then shared with
        // the coordinator so both can fire impressions.
        if (omidInlineVideoEnabled) {
            omidSession = OmidSessionFactory.videoSession(
                webView,
                resolved.verifications,
                omidCreativeInfo,
                OmidManager.instance(context),
                rendererTelemetry,
            )
            playbackCoordinator.omidSession = omidSession
            omidSession?.markLoaded(false, 0f)
        }
        return VastAdLoadResult.Loaded(buildContainer()).also { container = it.container }
    }

    // Stacks three layers: the web view, a full-size tap overlay that takes clicks for
    // click-through, and the mute control pinned to the bottom end corner.
    private fun buildContainer(): VastInlineBannerContainer {
        val root = FrameLayout(context)
        (webView.parent as? ViewGroup)?.removeView(webView)
        root.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val tapOverlay = View(context).apply { setOnClickListener { openClickThrough() } }
        // Added after the web view, so it sits on top and receives the touches.
        root.addView(tapOverlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The control's size and margin come from the slot size in pixels and the screen density.
        val layout = calculateMuteControlLayout(widthPx, heightPx, context.resources.displayMetrics.density)
        val muteControl = MuteControlView(context).apply {
            setMuted(muted)
            // A tap flips the local flag and tells the page; the page's volumechange event then
            // comes back through onVolumeChanged.
            setOnClickListener {
                muted = !muted
                webView.setVideoMuted(muted)
            }
        }
        root.addView(
            muteControl,
            FrameLayout.LayoutParams(layout.sizePx, layout.sizePx, Gravity.BOTTOM or Gravity.END).apply {
                setMargins(layout.marginPx, layout.marginPx, layout.marginPx, layout.marginPx)
            },
        )
        return VastInlineBannerContainer(root, tapOverlay, muteControl)
    }

    private fun createCoordinatorListener() = object : VastPlaybackCoordinator.Listener {
        override fun onPlaybackStarted() {
            playbackStarted = true
        }

        override fun onPlaybackPaused() = Unit

        override fun onPlaybackResumed() = Unit

        // Marks playback finished and stops the watchdog. The gate gets the coordinator's
        // duration, or zero when the coordinator is not set.
        override fun onPlaybackCompleted() {
            playbackTerminal = true
            watchdogJob?.cancel()
            viewableGate.onCompletedWhileVisible(coordinator?.duration ?: Duration.ZERO)
        }

        override fun onPlaybackPositionChanged(position: Duration, duration: Duration) {
            viewableGate.onPlaybackProgress(position)
        }

        override fun onDurationKnown(duration: Duration) = Unit

        override fun onPlaybackError(code: Int?, message: String) {
            // Ignores errors after destroy or after a terminal state, so only the first playback
            // failure is reported.
            if (destroyed || playbackTerminal) return
            playbackTerminal = true
            watchdogJob?.cancel()
            rendererTelemetry.track("renderer_render_failed", "post_load_failure", MEDIA_ERROR_DOMAIN, code)
            failAfterLoad("Inline VAST playback failed: $message")
        }

        // Keeps the flag and the mute icon in step with mutes and unmutes that come from the page
        // itself.
        override fun onVolumeChanged(muted: Boolean) {
            this@VastBidBanner.muted = muted
            container?.muteControl?.setMuted(muted)
        }
    }

    private fun observeVisibility() {
        // Tracks the container when it exists, or the bare web view otherwise.
        val visibilityTracker = createVisibilityTracker(container?.view ?: webView)(scope)
        this.visibilityTracker = visibilityTracker
        // Waits for the first on-screen impression. It then fires the coordinator, OMID and
        // listener impressions and starts the video.
        scope.launch {
            visibilityTracker.onScreenImpression.first()
            if (destroyed || impressionFired) return@launch
            impressionFired = true
            coordinator?.fireImpression()
            omidSession?.fireImpression()
            adapterListener.onAdDisplayed()
            adapterListener.onAdImpression()
            webView.startVideo()
            val duration = coordinator?.duration ?: Duration.ZERO
            // Example: a 30 s video gives 30,000 + 5,000 = 35,000 ms; an unknown or zero duration
            // gives 60,000 ms.
            val timeoutMs = if (duration.isPositive()) duration.inWholeMilliseconds + WATCHDOG_SLACK_MS else WATCHDOG_FALLBACK_MS
            // Launched inside this coroutine, so cancelling the scope's children also cancels the
            // watchdog.
            watchdogJob = launch { runPlaybackWatchdog(timeoutMs) }
        }
        scope.launch { visibilityTracker.isViewable.collect(AttachedVisibilityCollector(this@VastBidBanner)) }
        scope.launch {
            // The viewable beacon fires once, on the gate's first viewable emission.
            viewableGate.viewable.first()
            if (destroyed) return@launch
            coordinator?.fireViewableImpression()
            rendererTelemetry.track("renderer_viewable_impression")
        }
    }

    /** Pauses the video while the banner is not visible enough and resumes it when it is again. */
    internal fun updatePlaybackVisibility(visible: Boolean) {
        if (this.visible == visible) return
        this.visible = visible
        // The new state is recorded even before the impression. The video is only paused or
        // resumed after the impression has started it and while playback is not terminal.
        if (!impressionFired || playbackTerminal || destroyed) return
        if (visible) webView.resumeVideo() else webView.pauseVideo()
    }

    private fun openClickThrough() {
        val url = resolvedAd?.linear?.clickThroughUrl ?: return
        // Click trackings and onAdClicked fire only when the link handler reports success.
        if (externalLinkHandler(url).isSuccess) {
            coordinator?.fireClickTrackings()
            adapterListener.onAdClicked()
        }
    }

    private fun observePostLoadError() = scope.launch {
        // Suspends until the web view first flags an unrecoverable error.
        webView.hasUnrecoverableError.first { it }
        if (destroyed) return@launch
        val error = webView.lastLoadError.value
            ?: RendererError.UnrecoverableWebViewError("VastWebView").toCloudXError()
        rendererTelemetry.emitRendererFailure(error, "renderer_render_failed", "post_load_failure")
        fireDisplayErrorBeacon()
        // Marking playback terminal stops later visibility changes from pausing or resuming the
        // broken player.
        playbackTerminal = true
        adapterListener.onAdError(error)
    }

    /** VAST error 405 (the media could not be played) to the ad's error URLs. */
    internal fun fireDisplayErrorBeacon() {
        resolvedAd?.errorUrls?.let { eventTracker.fireError(it, 405, assetUri) }
    }

    internal fun failAfterLoad(message: String) {
        // Nothing is reported to the listener after destroy.
        if (destroyed) return
        adapterListener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(message))
    }

    // Synchronized together with the destroyed check, so two concurrent calls run the cleanup only
    // once.
    @Synchronized
    override fun destroy() {
        if (destroyed) return
        destroyed = true
        if (!terminalDelivered) rendererTelemetry.track("method_renderer_banner_leak")
        // Lets the coordinator send the not-viewable beacon if no viewability verdict was reached
        // yet.
        coordinator?.fireNotViewableIfUnresolved()
        // Pending work is cancelled first; the cleanup coroutine below is launched afterwards, so
        // it is not cancelled with the rest.
        scope.coroutineContext.cancelChildren()
        // The nested finally blocks make each release run even if an earlier one throws: tracker,
        // then OMID session, then web view, then the media lease on IO. The scope itself is
        // cancelled once this coroutine completes.
        scope.launch {
            try {
                visibilityTracker?.destroy()
            } finally {
                try {
                    omidSession?.finish()
                } finally {
                    try {
                        webView.destroy()
                    } finally {
                        withContext(ThreadUtils.IODispatcher) { closeMediaLease() }
                    }
                }
            }
        }.invokeOnCompletion { scope.cancel() }
    }

    private companion object {
        const val TAG = "VastBidBanner"
        const val MEDIA_ERROR_DOMAIN = "io.cloudx.vast.media"
        /**
         * Added to a known duration to get the watchdog timeout.
         */
        const val WATCHDOG_SLACK_MS = 5_000L
        /**
         * Watchdog timeout used when the duration is unknown.
         */
        const val WATCHDOG_FALLBACK_MS = 60_000L
        val logger = CXLogger.forComponent(TAG)
    }
}
