package io.cloudx.sdk.internal.renderer

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Falls back to the default delay when none is given or the given one is not finite. */
internal fun resolveCloseButtonDelay(delay: Duration?): Duration =
    delay?.takeIf { it.isFinite() } ?: DEFAULT_CLOSE_BUTTON_DELAY

/**
 * Used when the caller gives no close button delay or gives an infinite one.
 */
internal val DEFAULT_CLOSE_BUTTON_DELAY: Duration = 5.toDuration(DurationUnit.SECONDS)
