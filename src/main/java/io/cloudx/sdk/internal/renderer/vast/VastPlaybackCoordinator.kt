package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * Maps player events to VAST tracking, OMID calls, renderer telemetry and [Listener] callbacks.
 * Each milestone fires at most once, however often the player reports it.
 */
internal class VastPlaybackCoordinator(
    private val vastAd: VastAd,
    private val assetUri: String,
    /** The initial mute state, used to detect the first mute/unmute edge in [onVolumeChange]. */
    lastEffectiveMuted: Boolean,
    private val eventTracker: VastEventTracker,
    private val rendererTelemetry: RendererTelemetry,
    private val listener: Listener,
    /**
     * Duration known before playback starts. Used to resolve progress-event offsets from the start,
     * and as the fallback when the player reports no positive duration. `null` → the ad's declared
     * duration, or zero when it declares none.
     */
    knownDuration: Duration? = null,
    /**
     * Whether the ad is showing fullscreen (OMID `videoFullscreen`) vs. inline (OMID `videoNormal`).
     */
    private val isFullscreen: Boolean = true,
) : VastBridgeHandler {

    /** The playback milestones the coordinator reports back. */
    interface Listener {
        fun onPlaybackStarted()
        fun onPlaybackPaused()
        fun onPlaybackResumed()
        fun onPlaybackCompleted()
        fun onPlaybackPositionChanged(position: Duration, duration: Duration)
        fun onDurationKnown(duration: Duration)
        fun onPlaybackError(code: Int?, message: String)
        fun onVolumeChanged(muted: Boolean) {}
    }

    private val playheadTracker = VastPlayheadTracker { fireQuartile(it) }

    /** Indices into the linear's progress events that already fired, so each fires only once. */
    private val firedProgressOffsets = mutableSetOf<Int>()

    /** The OMID session, set by the owner once one exists; null when OMID is unavailable. */
    var omidSession: OmidAdSession? = null

    // Idempotency guards — the player may re-report, so each guarantee fires at most once.
    private var impressionFired = false
    /**
     * Shared by viewable and not-viewable reports, so at most one of the two ever fires.
     */
    private var viewabilityResolved = false
    private var started = false
    private var completed = false
    private var skipped = false
    private var closeFired = false
    private var errored = false
    private var pausedByNative = false

    /** Whether a buffering stall is currently open (a `videoBufferStart` awaiting its finish). */
    private var omidBufferOpen = false

    /** The playback duration — known up front, then the player's positive report. */
    var duration: Duration = knownDuration ?: vastAd.linear.duration ?: Duration.ZERO
        private set

    /** Last effective mute state, to detect mute/unmute edges. */
    private var lastEffectiveMuted: Boolean = lastEffectiveMuted
    /** Linear volume [0,1] for the OMID `videoVolumeChange` payload; 0 while muted. */
    private var currentVolume: Float = if (lastEffectiveMuted) 0f else 1f

    val position: Duration get() = playheadTracker.position

    // ---- Apply (fire) mapping ----------------------------------------------------------------

    /** Fires the URLs for [event] if the document declared any (silently ignored otherwise). */
    private fun fire(event: VastTrackingEvent) {
        // A declared event with an empty URL list still reaches the tracker.
        val urls = vastAd.linear.trackingEvents[event] ?: return
        eventTracker.fireTrackingEvent(event, urls, macros())
    }

    /**
     * Fires the progress events whose offset the playhead has reached and that haven't fired yet.
     * [duration] resolves percent offsets.
     */
    private fun fireDueProgressEvents(position: Duration, duration: Duration) {
        val events = vastAd.linear.progressEvents
        if (events.isEmpty()) return
        events.forEachIndexed { index, event ->
            if (index in firedProgressOffsets) return@forEachIndexed
            // A percent offset against a zero duration resolves to null and is retried on a later
            // update rather than marked fired.
            val due = event.offset.toDuration(duration) ?: return@forEachIndexed
            if (position >= due) {
                // Marked before the request goes out, so a re-reported position cannot send the
                // same progress URLs twice.
                firedProgressOffsets.add(index)
                eventTracker.fireProgress(event.urls, macros())
            }
        }
    }

    /** A quartile reached by the [VastPlayheadTracker]: fires its tracking, OMID counterpart and telemetry. */
    private fun fireQuartile(quartile: VastTrackingEvent) {
        fire(quartile)
        when (quartile) {
            VastTrackingEvent.FIRST_QUARTILE -> {
                omidSession?.videoFirstQuartile()
                rendererTelemetry.track("renderer_video_first_quartile")
            }
            VastTrackingEvent.MIDPOINT -> {
                omidSession?.videoMidpoint()
                rendererTelemetry.track("renderer_video_midpoint")
            }
            VastTrackingEvent.THIRD_QUARTILE -> {
                omidSession?.videoThirdQuartile()
                rendererTelemetry.track("renderer_video_third_quartile")
            }
            else -> Unit
        }
    }

    private fun macros(): VastMacroValues =
        VastMacroValues(
            assetUri = assetUri,
            contentPlayhead = position,
            errorCode = null,
        )

    /**
     * Example: 25% of a 20 s video is due at 5 s; a time offset ignores the duration.
     */
    private fun VastSkipOffset.toDuration(videoDuration: Duration): Duration? = when (this) {
        is VastSkipOffset.Time -> offset
        is VastSkipOffset.Percent ->
            if (videoDuration.isPositive()) videoDuration * (percent / 100.0) else null
    }

    // ---- Also exposed for presentation/lifecycle glue (not driven by player events) ----------

    /** Fires the on-screen click trackings, and OMID `videoClick`, when the viewer taps the video. */
    fun fireClickTrackings() {
        eventTracker.fireClickTrackings(vastAd.linear.clickTrackingUrls, macros())
        omidSession?.videoClick()
    }

    /**
     * Fires the `close` linear tracker (tapping the X), once. No-op when the document declares none.
     */
    fun fireClose() {
        if (closeFired) return
        closeFired = true
        fire(VastTrackingEvent.CLOSE_LINEAR)
    }

    /** The first frame is up; fires the deferred impression and `creativeView`, once. */
    @Synchronized
    fun fireImpression() {
        if (impressionFired) return
        impressionFired = true
        eventTracker.fireImpressions(vastAd.impressionUrls, macros())
        fire(VastTrackingEvent.CREATIVE_VIEW)
    }

    /**
     * Fires [VastAd.notViewableImpressionUrls] once if an impression fired but viewability was
     * never resolved.
     */
    @Synchronized
    fun fireNotViewableIfUnresolved() {
        // Not-viewable needs a prior impression; resolving it here also blocks a later viewable
        // report.
        if (!impressionFired || viewabilityResolved) return
        viewabilityResolved = true
        eventTracker.fireNotViewableImpressions(vastAd.notViewableImpressionUrls, macros())
    }

    /** Fires the skip tracking, and OMID `videoSkipped`. The player's resulting end then routes nowhere. */
    fun fireSkip() {
        if (skipped) return
        skipped = true
        fire(VastTrackingEvent.SKIP)
        omidSession?.videoSkipped()
        rendererTelemetry.track("renderer_video_skip")
    }

    /** Visibility resolved video exposure: fires viewable, so not-viewable can no longer fire. */
    @Synchronized
    fun fireViewableImpression() {
        // Viewable and not-viewable share one flag, so whichever resolves first wins.
        if (viewabilityResolved) return
        viewabilityResolved = true
        eventTracker.fireViewableImpressions(vastAd.viewableImpressionUrls, macros())
    }

    // ---- Apply (state) mapping — player events forwarded here ------------------------------

    override fun onBufferingFinish() {
        if (omidBufferOpen && !skipped) {
            omidBufferOpen = false
            omidSession?.videoBufferFinish()
        }
    }

    override fun onBufferingStart() {
        // A stall before the first start is not reported, and a second start without a finish is
        // dropped so OMID sees balanced pairs.
        if (started && !omidBufferOpen && !skipped) {
            omidBufferOpen = true
            omidSession?.videoBufferStart()
        }
    }

    override fun onDurationKnown(duration: Duration) {
        if (duration.isPositive()) {
            this.duration = duration
            listener.onDurationKnown(duration)
        }
    }

    override fun onEnded() {
        // A skip suppresses completion, so the player's end after a skip reports nothing.
        if (!completed && !skipped) {
            completed = true
            fire(VastTrackingEvent.COMPLETE)
            omidSession?.videoComplete()
            rendererTelemetry.track("renderer_video_complete")
            listener.onPlaybackCompleted()
        }
    }

    override fun onPause() {
        // Pauses after completion or skip are ignored, and a repeated pause without a resume
        // reports once.
        if (started && !pausedByNative && !completed && !skipped) {
            pausedByNative = true
            fire(VastTrackingEvent.PAUSE)
            omidSession?.videoPause()
            listener.onPlaybackPaused()
        }
    }

    /** The first call starts playback tracking; later calls after a pause report a resume. */
    override fun onPlaying() {
        if (skipped) return
        if (!started) {
            started = true
            fire(VastTrackingEvent.START)
            // OMID takes the duration in seconds as a float; with no known duration this reports
            // 0.
            omidSession?.videoStart(duration.toDouble(DurationUnit.SECONDS).toFloat(), currentVolume)
            if (isFullscreen) {
                omidSession?.videoFullscreen()
            } else {
                omidSession?.videoNormal()
            }
            rendererTelemetry.track("renderer_video_start")
            listener.onPlaybackStarted()
        } else if (pausedByNative) {
            pausedByNative = false
            fire(VastTrackingEvent.RESUME)
            omidSession?.videoResume()
            listener.onPlaybackResumed()
        }
    }

    /** Falls back to the known duration when the player reports no positive one. */
    override fun onTimeUpdate(position: Duration, duration: Duration) {
        // After a skip the playhead freezes, so no quartile, progress event or position callback
        // fires for the skipped remainder.
        if (skipped) return
        playheadTracker.onTimeUpdate(position, duration)
        // A zero or negative reported duration falls back to the known one, so percent offsets
        // still resolve; the quartile tracker gets the raw value and fires nothing for it.
        val effectiveDuration = if (duration.isPositive()) duration else this.duration
        fireDueProgressEvents(position, effectiveDuration)
        listener.onPlaybackPositionChanged(position, effectiveDuration)
    }

    /** Reports a playback error once: VAST error 405, OMID, telemetry and the [Listener]. */
    override fun onVideoError(code: Int?, message: String) {
        // Only the first error is reported, and none after a skip; the VAST error code sent is
        // always 405 whatever [code] the player gives, while the player's code goes to telemetry
        // as the HTTP status.
        if (errored || skipped) return
        errored = true
        eventTracker.fireError(vastAd.errorUrls, vastErrorCode = 405, assetUri = assetUri)
        omidSession?.reportVideoError(message)
        rendererTelemetry.track(
            "renderer_video_error",
            errorDomain = MEDIA_ERROR_DOMAIN,
            errorCode = code,
        )
        listener.onPlaybackError(code, message)
    }

    /**
     * Tracks the effective mute state (muted, or a volume of zero or less): notifies
     * [Listener.onVolumeChanged], reports the volume to OMID once started, and fires MUTE/UNMUTE
     * on each mute-state edge.
     */
    override fun onVolumeChange(volume: Double, muted: Boolean) {
        // A zero or negative volume counts as muted even when the muted flag is false, so a slider
        // dragged to 0 fires MUTE.
        val effectiveMuted = muted || volume <= 0.0
        val prevEffectiveMuted = lastEffectiveMuted

        // The listener hears every report, including repeats of the same state and reports before
        // playback starts.
        listener.onVolumeChanged(effectiveMuted)
        currentVolume = if (effectiveMuted) 0f else volume.toFloat()
        if (started && !skipped) omidSession?.videoVolumeChange(currentVolume)

        // The edge baseline is updated even before start, so a change made before playback never
        // fires MUTE/UNMUTE later.
        lastEffectiveMuted = effectiveMuted
        // MUTE/UNMUTE fire only on a change of the effective state: volume 0.8 → 0.3 while unmuted
        // fires nothing.
        if (started && !skipped && prevEffectiveMuted != effectiveMuted) {
            fire(if (effectiveMuted) VastTrackingEvent.MUTE else VastTrackingEvent.UNMUTE)
        }
    }

    // ---- Telemetry -------------------------------------------------------------------------

    /**
     * Reports to telemetry each always-due event that the document declares URLs for but that was
     * never requested.
     */
    fun reportUnfiredEvents() {
        // Only events the document declares are checked; an always-due event absent from the
        // document is never reported.
        for ((event, urls) in vastAd.linear.trackingEvents) {
            // Events with an empty URL list are skipped, since there was nothing to request.
            if (event in ALWAYS_DUE_EVENTS && urls.isNotEmpty() && !eventTracker.wasRequested(event.xmlName)) {
                rendererTelemetry.track("renderer_vast_unfired_event", event.xmlName)
            }
        }
    }

    private companion object {
        /** Telemetry error domain for media playback errors. */
        const val MEDIA_ERROR_DOMAIN = "io.cloudx.vast.media"

        /** Events expected to fire for a fully played linear ad. */
        val ALWAYS_DUE_EVENTS = setOf(
            VastTrackingEvent.START,
            VastTrackingEvent.FIRST_QUARTILE,
            VastTrackingEvent.MIDPOINT,
            VastTrackingEvent.THIRD_QUARTILE,
            VastTrackingEvent.COMPLETE,
            VastTrackingEvent.CREATIVE_VIEW,
        )
    }
}
