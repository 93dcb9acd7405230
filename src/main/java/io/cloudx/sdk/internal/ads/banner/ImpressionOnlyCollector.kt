/*
 * Adapts an impression-event collector to take the whole banner event stream, narrowing events by
 * type.
 */
package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards only [AdViewWrapperEvent.Impression] events downstream, dropping everything else.
 */
internal class ImpressionOnlyCollector(
    private val downstream: FlowCollector<AdViewWrapperEvent.Impression>,
) : FlowCollector<AdViewWrapperEvent> {

    override suspend fun emit(value: AdViewWrapperEvent) {
        // Other events return without emitting anything.
        if (value is AdViewWrapperEvent.Impression) downstream.emit(value)
    }
}
