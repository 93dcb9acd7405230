package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.common.ViewExposure
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each exposure sample to a visibility flag for the downstream collector.
 */
internal class ExposureThresholdCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<ViewExposure> {
    // Visible once at least half of the view is exposed.
    override suspend fun emit(value: ViewExposure) {
        // Exactly 50% counts as visible; repeated equal flags are still forwarded.
        downstream.emit(value.exposedPercentage >= 50f)
    }
}
