/*
 * A stateless singleton function that renders a pending telemetry event as its JSON line.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent

internal object PendingEventJsonLine : (PendingTelemetryEvent) -> String {
    override fun invoke(event: PendingTelemetryEvent): String = event.toJsonLine()
}
