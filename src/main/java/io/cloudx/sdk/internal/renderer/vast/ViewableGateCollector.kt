package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.common.ViewExposure
import kotlinx.coroutines.flow.FlowCollector

// Feeds the viewable gate: visible means at least 50% exposed.
internal class ViewableGateCollector(private val ad: VastFullscreenAd) : FlowCollector<ViewExposure> {
    override suspend fun emit(value: ViewExposure) {
        // Same 50% threshold as the exposure collector, inclusive at 50.
        ad.viewableGate.onVisibilityChanged(value.exposedPercentage >= 50f)
    }
}
