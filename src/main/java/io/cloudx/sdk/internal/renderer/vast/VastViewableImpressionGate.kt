package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Decides when a VAST ad counts as a viewable impression: the media has to stay visible
 * while playback accumulates [dwell] (2 seconds by default). Leaving the viewport resets
 * the accumulated time.
 */
internal class VastViewableImpressionGate(
    private val dwell: Duration = 2.seconds,
) {

    private companion object
    {
        /**
         * Largest position step counted as playback; anything larger is treated as a
         * seek/stall and not counted.
         */
        const val MAX_PROGRESS_STEP_MS: Long = 1_000L
    }

    /**
     * replay = 1 lets a collector that subscribes after the dwell was reached still receive the
     * single emission.
     */
    private val _viewable = MutableSharedFlow<Unit>(replay = 1)
    val viewable: SharedFlow<Unit> = _viewable.asSharedFlow()

    private var visible: Boolean = false
    private var accumulatedMs: Long = 0L
    private var lastPositionMs: Long? = null
    private var fired: Boolean = false


    /**
     * Fires at most once per gate; later calls return before emitting again.
     */
    private fun fire() {
        if (fired) return
        fired = true
        _viewable.tryEmit(Unit)
    }


    // Accumulates playback time while visible; steps outside 1..MAX_PROGRESS_STEP_MS (seeks, stalls) are not counted.
    fun onPlaybackProgress(position: Duration) {
        // While hidden or already fired, the last position is dropped so the first sample after
        // becoming visible only sets a baseline.
        if (!fired&&visible) {
            val currentMs = position.inWholeMilliseconds
            val previous = lastPositionMs
            lastPositionMs = currentMs
            if (previous == null) return
            // Example: positions 0, 500, 900, 5000 add 500 and 400; the 4100 ms jump and backward
            // or zero steps add nothing.
            val step = (currentMs - previous).takeIf { it in 1..MAX_PROGRESS_STEP_MS } ?: return
            accumulatedMs += step
            if (accumulatedMs >= dwell.inWholeMilliseconds) fire()
        } else {
            lastPositionMs = null
        }
    }

    fun onVisibilityChanged(visibleEnough: Boolean) {
        // Repeating the current visibility state is ignored, so accumulated time survives
        // redundant callbacks.
        if (visibleEnough == visible) return
        visible = visibleEnough
        lastPositionMs=null
        accumulatedMs = 0L
    }

    /**
     * Handles completion while the creative is visible: the tail from the last reported
     * position to the end of a finite media counts as one more step, and a media shorter
     * than [dwell] lowers the target to its duration.
     */
    fun onCompletedWhileVisible(mediaDuration: Duration) {
        if (!visible || fired) return
        // Without any position sample while visible there is no baseline for the tail, so
        // completion alone never fires.
        val currentPos=lastPositionMs?:return
        // A media shorter than the dwell lowers the target to its duration
        val dwellTarget =
            if (mediaDuration.isFinite()) minOf(dwell.inWholeMilliseconds, mediaDuration.inWholeMilliseconds)
            else dwell.inWholeMilliseconds
        // For media of unknown length the tail is credited as one full step; a finite tail outside
        // 1..MAX_PROGRESS_STEP_MS adds nothing.
        val tailStep =
            if (mediaDuration.isFinite())
                (mediaDuration.inWholeMilliseconds - currentPos).takeIf { it in 1..MAX_PROGRESS_STEP_MS } ?: 0L
            else MAX_PROGRESS_STEP_MS
        // Example: dwell 2000, media 1500 ms, last position 1200 with 1100 accumulated: tail 300
        // reaches the 1500 target and fires.
        if (accumulatedMs + tailStep >= dwellTarget) fire()
    }

}
