/*
 * Registers ad revenue connectors with the metrics telemetry tracker, then attaches integration
 * telemetry to the event telemetry tracker. Both trackers are taken from the SDK context.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.connector.AdRevenueConnectorResolver
import io.cloudx.sdk.internal.connector.IntegrationTelemetryResolver

internal fun registerAdRevenueConnectors(sdkContext: CXSdkContext) {
    AdRevenueConnectorResolver.resolveAndRegister(
        tracker = sdkContext.metricsTelemetryTracker
    )
    IntegrationTelemetryResolver.resolveAndAttach(sdkContext.eventTelemetryTracker)
}
