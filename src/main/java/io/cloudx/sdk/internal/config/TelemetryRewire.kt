/*
 * Pushes a newly applied remote config into the event, metrics and crash telemetry trackers and
 * the remote log wiring. Only the current snapshot is read.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.remotelog.RemoteLogWiring
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * Re-applies all telemetry trackers after a remote config refresh.
 * Also syncs the [RemoteLogWiring] with the new config.
 */
internal class TelemetryRewire(
    private val event: EventTelemetryTracker,
    private val metrics: MetricsTelemetryTracker,
    private val crash: CrashTelemetryTracker,
    private val remoteLog: RemoteLogWiring
) : ConfigRewire {
    /**
     * The previous snapshot is ignored, so every tracker setting comes from current alone,
     * whatever changed between the two.
     */
    override suspend fun onApplied(
        previous: ConfigSnapshot,
        current: ConfigSnapshot
    ) {
        // Each tracker first receives the shared config payload, then its own endpoint and
        // settings.
        val config = current.config
        event.updatePayload(config.configPayload)
        event.updateEndpoints(EventTelemetryEndpoints.create(config))
        event.updateEventsConfig(config.telemetryEventsConfig)
        metrics.updatePayload(config.configPayload)
        metrics.updateConfig(config.telemetryMetricsConfig)
        metrics.updateEndpoint(config.sdkMetricsEndpointUrl)
        crash.updatePayload(config.configPayload)
        crash.updateEndpoint(config.sdkCrashEndpointUrl)
        // Remote log sync runs last, after all three trackers are updated.
        remoteLog.sync(config)
    }
}
