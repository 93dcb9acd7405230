package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/**
 * Tracks the playhead position and fires the 25/50/75% **quartile** tracking milestones from
 * time updates. One-shot and forward-only: each quartile fires at most once, in order, and only as
 * the playhead crosses its fraction. Duration-relative only, so an unknown or zero duration fires
 * nothing.
 */
internal class VastPlayheadTracker(
    private val onQuartile: (VastTrackingEvent) -> Unit,
) {
    /** The furthest positive position reported so far. */
    var position: Duration = Duration.ZERO
        private set

    /**
     * Index of the next quartile to fire; once it reaches 3, nothing more fires.
     */
    private var nextQuartileIndex = 0

    fun onTimeUpdate(position: Duration, duration: Duration) {
        // The position only moves forward; a seek back or a zero/negative report leaves the
        // furthest value in place.
        if (position.isPositive()) this.position = maxOf(this.position, position)
        if (!duration.isPositive()) return
        // Uses the reported position, not the stored maximum, so a backward seek fires no
        // quartile.
        val fraction = position / duration
        // A single jump can cross several thresholds: fraction 0.8 from the start fires all three
        // quartiles, in order.
        while (nextQuartileIndex < QUARTILES.size && fraction >= QUARTILES[nextQuartileIndex].threshold) {
            onQuartile(QUARTILES[nextQuartileIndex].event)
            nextQuartileIndex++
        }
    }

    private data class Quartile(val threshold: Double, val event: VastTrackingEvent)

    private companion object {
        val QUARTILES = listOf(
            Quartile(0.25, VastTrackingEvent.FIRST_QUARTILE),
            Quartile(0.50, VastTrackingEvent.MIDPOINT),
            Quartile(0.75, VastTrackingEvent.THIRD_QUARTILE),
        )
    }
}
