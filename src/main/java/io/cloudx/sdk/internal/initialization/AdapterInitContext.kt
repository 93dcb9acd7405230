/*
 * Groups the Android context, the test-mode flag, both telemetry trackers, the readiness registry
 * and an optional per-network callback, all of which are handed to adapter initialization.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

internal class AdapterInitContext(
    val context: Context,
    val testMode: Boolean,
    val metricsTelemetryTracker: MetricsTelemetryTracker,
    val eventTelemetryTracker: EventTelemetryTracker,
    val readiness: AdapterReadinessRegistry,
    val onInitTriggered: ((AdNetwork) -> Unit)?,
)
