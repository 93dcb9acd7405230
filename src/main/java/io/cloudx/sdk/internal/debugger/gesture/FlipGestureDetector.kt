/*
 * Detects two face-down-then-face-up flips within three seconds from a stream of z-axis readings,
 * using threshold crossings on a smoothed, gravity-normalized value.
 */
package io.cloudx.sdk.internal.debugger.gesture

internal class FlipGestureDetector(private val onGesture: () -> Unit) {

    private var smoothed = 0f
    private var faceDownAtMs: Long? = null
    private val flipStartsMs = ArrayDeque<Long>()

    fun onAcceleration(zMetersPerSecond2: Float, nowMs: Long) {
        val z = (zMetersPerSecond2 / GRAVITY).coerceIn(-1f, 1f)
        val previous = smoothed
        // Each reading moves the value halfway toward the new one: starting from 0, a steady z of
        // -1 gives -0.5, then -0.75, then -0.875, crossing -0.8 on the third reading.
        smoothed = previous * 0.5f + z * 0.5f

        if (previous <= THRESHOLD && smoothed > THRESHOLD) onFaceUp(nowMs)
        if (previous >= -THRESHOLD && smoothed < -THRESHOLD) faceDownAtMs = nowMs
    }

    private fun onFaceUp(nowMs: Long) {
        val start = faceDownAtMs ?: return
        faceDownAtMs = null
        flipStartsMs.addLast(start)
        // A flip is timed from its face-down start; any flip that began 3,000 ms or more before
        // this face-up is dropped.
        while (flipStartsMs.isNotEmpty() && nowMs - flipStartsMs.first() >= WINDOW_MS) {
            flipStartsMs.removeFirst()
        }
        // The callback fires at exactly two flips and the list is cleared, so a third flip starts
        // a new pair.
        if (flipStartsMs.size == 2) {
            flipStartsMs.clear()
            onGesture()
        }
    }

    private companion object {
        const val GRAVITY = 9.81f
        const val THRESHOLD = 0.8f
        const val WINDOW_MS = 3_000L
    }
}
