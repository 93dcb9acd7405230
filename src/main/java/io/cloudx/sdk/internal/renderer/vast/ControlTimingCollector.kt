package io.cloudx.sdk.internal.renderer.vast

import kotlinx.coroutines.flow.FlowCollector

// Records control timing for every emitted UI state.
internal class ControlTimingCollector(private val ad: VastFullscreenAd) : FlowCollector<VastContainerUiState> {
    override suspend fun emit(value: VastContainerUiState) {
        // Called for every emission in order; the collector filters nothing.
        ad.recordControlTiming(value)
    }
}
