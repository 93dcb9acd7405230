/*
 * Presents the banner event stream as a flow of revenue-paid events without changing the upstream
 * itself.
 */
package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters the upstream banner-event stream down to revenue-paid events.
 */
internal class RevenuePaidFilterFlow(
    private val upstream: Flow<AdViewWrapperEvent>,
) : Flow<AdViewWrapperEvent.RevenuePaid> {

    override suspend fun collect(collector: FlowCollector<AdViewWrapperEvent.RevenuePaid>) {
        // Each collect starts a new upstream collection.
        upstream.collect(RevenuePaidOnlyCollector(collector))
    }
}
