package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

/**
 * Waits out the remaining companion load time [remainingLoad] (in milliseconds), then
 * re-evaluates the companion exposure.
 */
private suspend fun VastFullscreenAd.updateCompanionExposureAfter(remainingLoad: Long) {
    // A zero or negative remainder returns at once, so exposure is re-evaluated immediately.
    delay(remainingLoad.milliseconds)
    updateCompanionExposure()
}
