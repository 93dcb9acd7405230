/*
 * Adapts a revenue-paid collector to take the whole banner event stream, narrowing events by type
 * before forwarding.
 */
package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards only [AdViewWrapperEvent.RevenuePaid] events downstream, dropping everything else.
 */
internal class RevenuePaidOnlyCollector(
    private val downstream: FlowCollector<AdViewWrapperEvent.RevenuePaid>,
) : FlowCollector<AdViewWrapperEvent> {

    override suspend fun emit(value: AdViewWrapperEvent) {
        // Other events are dropped silently.
        if (value is AdViewWrapperEvent.RevenuePaid) downstream.emit(value)
    }
}
