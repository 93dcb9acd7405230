package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.renderer.RendererTelemetry
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Arms one-shot timers per presentation stage and reports a telemetry metric when a stage does not
 * advance in time. Methods are expected to be called from one thread; only the destroyed flag is
 * volatile.
 */
internal class MraidFullscreenWatchdog(
    private val scope: CoroutineScope,
    private val closeButtonDelay: Duration,
    private val rendererTelemetry: RendererTelemetry,
    private val foregroundSignal: Flow<Boolean>,
    private val timeSource: TimeSource,
) {

    private var stuckLoadJob: Job? = null
    private var stuckReadyJob: Job? = null
    private var stuckImpressionJob: Job? = null
    private var stuckCloseJob: Job? = null

    @Volatile
    private var destroyed = false

    /**
     * True once the WebView reported a load error. Keeps [onMraidReady]
     * from arming the stuck-ready watchdog.
     */
    private var loadFailed = false

    fun onLoadStarted() {
        // Arming again replaces the stored job without cancelling the earlier one, which then
        // still runs to its timeout.
        stuckLoadJob = armStuckWatchdog(STUCK_LOAD_TIMEOUT, "renderer_stuck_load")
    }

    /**
     * A load error stands down the load and ready watchdogs.
     */
    fun onLoadFailed() {
        loadFailed = true
        stuckLoadJob?.cancel()
        stuckReadyJob?.cancel()
    }

    fun onMraidReady(showCalled: Boolean) {
        stuckLoadJob?.cancel()
        // Arm unless show already happened or `onLoadFailed` told us
        // to stand down.
        if (!showCalled && !loadFailed) {
            stuckReadyJob = armStuckWatchdog(STUCK_READY_TIMEOUT, "renderer_stuck_ready")
        }
    }

    fun onShowCalled() {
        stuckReadyJob?.cancel()
    }

    fun onAdVisible(viewableFired: Boolean) {
        // No impression watchdog is armed when the viewable impression already fired before the ad
        // became visible.
        if (!viewableFired) {
            stuckImpressionJob = armForegroundStuckWatchdog(
                STUCK_IMPRESSION_TIMEOUT,
                "renderer_stuck_impression"
            )
        }
        stuckCloseJob = armStuckWatchdog(
            closeButtonDelay.coerceAtLeast(Duration.ZERO) + STUCK_CLOSE_TIMEOUT,
            "renderer_stuck_close"
        )
    }

    fun onViewableImpression() {
        stuckImpressionJob?.cancel()
    }

    fun onPresentationEnded() {
        stuckImpressionJob?.cancel()
        stuckCloseJob?.cancel()
    }

    fun destroy() {
        destroyed = true
        stuckLoadJob?.cancel()
        stuckReadyJob?.cancel()
        stuckImpressionJob?.cancel()
        stuckCloseJob?.cancel()
    }

    private fun armStuckWatchdog(timeout: Duration, metricName: String): Job =
        scope.launch {
            delay(timeout)
            // A job that already passed its delay when cancelled could still reach here; the flag
            // keeps a destroyed watchdog from reporting.
            if (destroyed) return@launch
            rendererTelemetry.track(metricName)
        }

    private fun armForegroundStuckWatchdog(timeout: Duration, metricName: String): Job =
        scope.launch {
            var remaining = timeout
            // Only time spent in the foreground counts against [timeout];
            // the countdown pauses whenever the host leaves the foreground.
            // Fires once the accumulated foreground time uses up the timeout.
            while (remaining.isPositive()) {
                // Wait for the host to come to the foreground.
                foregroundSignal.first { it }
                val foregroundStart = timeSource.markNow()
                // Null means the host stayed in the foreground for all of the remaining time, so
                // the timeout is used up.
                val stayedForeground = withTimeoutOrNull(remaining) {
                    foregroundSignal.first { !it }
                }
                if (stayedForeground == null) break // fired
                // A brief background stint is subtracted, e.g. 12s minus 5s in the foreground
                // leaves 7s for the next foreground stretch.
                remaining -= foregroundStart.elapsedNow()
            }
            if (destroyed) return@launch
            rendererTelemetry.track(metricName)
        }

    private companion object {
        val STUCK_LOAD_TIMEOUT = 30.seconds
        val STUCK_READY_TIMEOUT = 60.seconds
        // Granted after the close-button delay before declaring stuck.
        val STUCK_CLOSE_TIMEOUT = 30.seconds
        val STUCK_IMPRESSION_TIMEOUT = 12.seconds
    }
}
