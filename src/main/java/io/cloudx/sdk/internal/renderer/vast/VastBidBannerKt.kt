package io.cloudx.sdk.internal.renderer.vast

import kotlin.ranges.coerceAtLeast

/**
 * Example: 200x100px container at density 2.0 gives size min(96,100)=96 and margin
 * min(8,(100-96)/2=2)=2, so the button stays inside.
 */
internal fun calculateMuteControlLayout(
    containerWidthPx: Int,
    containerHeightPx: Int,
    density: Float,
): MuteControlLayout {
    // Button is 48dp, capped by the container's shorter side; margin is 4dp, capped by the leftover space.
    val sizePx = minOf(
        (48 * density).toInt(),
        minOf(containerWidthPx, containerHeightPx),
    ).coerceAtLeast(0)
    val marginPx = minOf(
        (4 * density).toInt(),
        ((minOf(
            containerWidthPx,
            containerHeightPx,
        ) - sizePx) / 2).coerceAtLeast(0),
    )
    return MuteControlLayout(sizePx = sizePx, marginPx = marginPx)
}
