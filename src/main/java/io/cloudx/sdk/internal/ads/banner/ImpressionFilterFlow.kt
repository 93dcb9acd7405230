package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters the upstream banner-event stream down to impression events.
 */
internal class ImpressionFilterFlow(
    private val upstream: Flow<AdViewWrapperEvent>,
) : Flow<AdViewWrapperEvent.Impression> {

    override suspend fun collect(collector: FlowCollector<AdViewWrapperEvent.Impression>) {
        // Each collect wraps the given collector anew, so every collector gets its own filtered
        // stream.
        upstream.collect(ImpressionOnlyCollector(collector))
    }
}
