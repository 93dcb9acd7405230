package io.cloudx.sdk.internal.renderer

/**
 * Receives the renderer's metrics: a metric name with an optional reason, error domain, error
 * code and numeric value.
 */
internal interface RendererTelemetry {
    fun track(
        metricName: String,
        reason: String? = null,
        errorDomain: String? = null,
        errorCode: Int? = null,
        value: Long? = null,
    )
}
