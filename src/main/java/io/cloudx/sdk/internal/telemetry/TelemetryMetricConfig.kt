package io.cloudx.sdk.internal.telemetry

/**
 * Config for the metrics sender.
 *
 * @param sampleRate fraction of metrics to record.
 */
data class TelemetryMetricConfig(
    val sampleRate: Double,
)
