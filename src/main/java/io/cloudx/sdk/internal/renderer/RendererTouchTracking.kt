package io.cloudx.sdk.internal.renderer

import android.view.MotionEvent
import android.view.View

/**
 * Installs touch tracking on a [View]: every touch event is recorded on
 * [tracker]. [MotionEvent.ACTION_MOVE] events are consumed when
 * [consumeMoveEvents] is set; all other events pass through.
 */
internal fun View.installRendererTouchTracking(
    tracker: RendererTouchTracker,
    consumeMoveEvents: Boolean = true
) {
    // Replaces any touch listener already set on the view, since a View holds only one.
    setOnTouchListener { _, event ->
        tracker.recordTouch()
        // Every event, including a consumed move, is recorded before the consume decision.
        shouldConsumeRendererTouchAction(event.action, consumeMoveEvents)
    }
}

/**
 * Returning true for ACTION_MOVE keeps moves from the view's own handling, e.g. scrolling; down
 * and up still pass so taps work.
 */
internal fun shouldConsumeRendererTouchAction(
    action: Int,
    consumeMoveEvents: Boolean = true
): Boolean = consumeMoveEvents && action == MotionEvent.ACTION_MOVE
