package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.common.ViewExposure
import kotlinx.coroutines.flow.FlowCollector

// Tracks whether at least 50% of the ad is exposed and updates the companion exposure.
internal class ExposedEnoughCollector(private val ad: VastFullscreenAd) : FlowCollector<ViewExposure> {
    override suspend fun emit(value: ViewExposure) {
        // Exactly 50% counts as exposed enough.
        ad.exposedEnough = value.exposedPercentage >= 50f
        // Runs on every emission, even when the flag is unchanged.
        ad.updateCompanionExposure()
    }
}
