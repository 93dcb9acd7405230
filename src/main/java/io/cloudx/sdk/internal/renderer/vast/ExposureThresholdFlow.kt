/*
 * Turns view exposures into visibility flags; each collect subscribes to the source anew, emitting
 * true at 50% exposure or more, else false.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.common.ViewExposure
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ExposureThresholdFlow(
    private val source: Flow<ViewExposure>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ExposureThresholdCollector(collector))
    }
}
