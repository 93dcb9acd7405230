/*
 * Forwards each given telemetry metric to the metrics tracker, exposing tracking as a plain
 * function.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

internal class TrackCachedBidReuseMetric(private val tracker: MetricsTelemetryTracker) :
    (TelemetryMetric) -> Unit {
    override fun invoke(metric: TelemetryMetric) = tracker.track(metric)
}
