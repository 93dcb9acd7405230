package io.cloudx.sdk.internal.telemetry

/**
 * Metrics telemetry configuration: send interval, queue size, sample rate and per-metric settings.
 */
internal data class TelemetryMetricsConfig(
    val sendIntervalSeconds: Long = 60L,
    val maxQueueSize: Int = 300,
    val sampleRate: Double = 1.0,
    val metrics: Map<String, TelemetryMetricConfig> = emptyMap()
)
