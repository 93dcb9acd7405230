package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/** Reports an expiry metric to the given [MetricsTelemetryTracker] with its default live fields. */
internal fun expiryTelemetryByObject(tracker: MetricsTelemetryTracker): (TelemetryMetric) -> Unit = tracker::track
