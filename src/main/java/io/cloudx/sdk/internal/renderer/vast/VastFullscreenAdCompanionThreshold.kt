package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

/**
 * Waits for the next threshold in slices of at most one second, then re-evaluates the
 * companion exposure.
 */
private suspend fun VastFullscreenAd.waitForCompanionThreshold(nextThreshold: Long, elapsed: Long) {
    // This is capped at one second so exposure is rechecked often. For example, 2500 ms left waits
    // 1000 ms.
    delay(minOf(nextThreshold - elapsed, 1_000L).milliseconds)
    updateCompanionExposure()
}
