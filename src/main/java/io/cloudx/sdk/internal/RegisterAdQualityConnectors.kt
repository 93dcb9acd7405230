/*
 * Registers ad quality connectors and hands them the SDK context's metrics telemetry tracker.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.connector.AdQualityConnectorResolver

internal fun registerAdQualityConnectors(sdkContext: CXSdkContext) {
    AdQualityConnectorResolver.resolveAndRegister(
        tracker = sdkContext.metricsTelemetryTracker
    )
}
