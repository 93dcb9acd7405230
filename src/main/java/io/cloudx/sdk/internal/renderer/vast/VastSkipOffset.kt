package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

internal sealed interface VastSkipOffset {

    /**
     * Absolute offset from the start of the video.
     */
    data class Time(val offset: Duration) : VastSkipOffset

    /** Percentage of the video duration. */
    data class Percent(val percent: Double) : VastSkipOffset {
        /** Int ergonomics for callers that pass whole-number percents. */
        constructor(percent: Int) : this(percent.toDouble())
    }
}
