package io.cloudx.sdk.internal.telemetry

/**
 * Config for the logs sender.
 */
data class TelemetryLogsConfig(
    val maxBufferSize: Int = 300,
    val flushIntervalSeconds: Long = 10L,
)
