package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.RendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/**
 * Sends every renderer metric as a RendererError tagged with the given renderer context.
 */
internal class MetricsRendererTelemetry(
    private val tracker: MetricsTelemetryTracker,
    private val rendererContext: RendererTelemetryContext,
) : RendererTelemetry {

    override fun track(
        metricName: String,
        reason: String?,
        errorDomain: String?,
        errorCode: Int?,
        value: Long?,
    ) {
        // Blank metric names are dropped without being sent.
        if (metricName.isBlank()) return
        tracker.track(
            TelemetryMetric.RendererError(
                rendererContext = rendererContext,
                metricName = metricName,
                reason = reason,
                errorDomain = errorDomain,
                errorCode = errorCode,
                value = value,
            ),
        )
    }
}
