/*
 * Adapts the RendererTelemetry interface to the metrics tracker by wrapping each call in a
 * RendererError metric. The metric carries the renderer context fixed at construction.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.RendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

internal class MetricsRendererTelemetry(
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val context: RendererTelemetryContext,
) : RendererTelemetry {

    override fun track(
        metricName: String,
        reason: String?,
        errorDomain: String?,
        errorCode: Int?,
        value: Long?,
    ) {
        // Blank metric names are dropped without reaching the tracker.
        if (metricName.isBlank()) return
        metricsTelemetryTracker.track(
            TelemetryMetric.RendererError(
                rendererContext = context,
                metricName = metricName,
                reason = reason,
                errorDomain = errorDomain,
                errorCode = errorCode,
                value = value,
            ),
        )
    }
}
