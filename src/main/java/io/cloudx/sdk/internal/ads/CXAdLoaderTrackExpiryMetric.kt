package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/** Expiry callback: reports the metric to the given [MetricsTelemetryTracker] with its default live fields. */
internal fun expiryMetricByObject(tracker: MetricsTelemetryTracker): (TelemetryMetric) -> Unit = tracker::track
