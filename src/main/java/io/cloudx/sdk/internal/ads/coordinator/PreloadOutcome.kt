package io.cloudx.sdk.internal.ads.coordinator

/**
 * The result of one background preload attempt: [Loaded] carries the loaded ad,
 * [Failed] marks an attempt that produced no ad.
 */
internal sealed class PreloadOutcome {
    /**
     * Wraps the loaded fill entry so callers can match on the outcome type.
     */
    data class Loaded(val entry: FillEntry.Loaded) : PreloadOutcome()
    data object Failed : PreloadOutcome()
}
