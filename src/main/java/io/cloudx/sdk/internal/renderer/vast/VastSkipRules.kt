package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

internal val DEFAULT_VIDEO_SKIP_FLOOR = 5.seconds

/**
 * Resolves the rewarded skip threshold from the video duration (used only when positive) and
 * the skip offset. A percent offset is resolved only against a positive, finite content
 * duration. When both values are known the smaller one is used.
 */
internal fun resolveRewardedSkipOffset(
    videoDuration: Duration,
    spec: VastSkipOffset?,
    contentDuration: Duration
): Duration? {
    val safeVideoDuration = videoDuration.takeIf { it.isPositive() }
    // A zero, negative or infinite content duration leaves percent offsets unresolved.
    val percentLength = contentDuration.takeIf { it.isPositive() && it.isFinite() }

    val contentOffset = when (spec) {
        is VastSkipOffset.Time -> spec.offset
        is VastSkipOffset.Percent -> percentLength?.times(spec.percent / 100.0)
        null -> null
    }
    return when {
        // For example, a 30 s video with a 40 s offset yields 30 s.
        safeVideoDuration != null && contentOffset != null -> minOf(safeVideoDuration, contentOffset)
        // Without a positive video duration the offset alone is returned, which may be null.
        safeVideoDuration == null -> contentOffset
        else -> safeVideoDuration
    }
}

/**
 * Computes the skip floor: the rewarded skip threshold, or [DEFAULT_VIDEO_SKIP_FLOOR] when that
 * cannot be resolved and no skip offset was specified.
 */
internal fun resolveSkipFloor(
    videoDuration: Duration,
    spec: VastSkipOffset?,
    contentDuration: Duration
): Duration? {
    val rewarded = resolveRewardedSkipOffset(videoDuration, spec, contentDuration)
    // An offset that is specified but cannot be resolved yields null, not the 5 s default.
    return rewarded ?: DEFAULT_VIDEO_SKIP_FLOOR.takeIf { spec == null }
}
