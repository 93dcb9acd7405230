/*
 * Discards every renderer telemetry call, for callers that need no reporting.
 */
package io.cloudx.sdk.internal.renderer

internal object NoopRendererTelemetry : RendererTelemetry {
    override fun track(
        metricName: String,
        reason: String?,
        errorDomain: String?,
        errorCode: Int?,
        value: Long?,
    ) = Unit
}
