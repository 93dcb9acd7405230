/*
 * Forwards an error name and optional detail to the event tracker's trackError, exposed as a
 * function.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker

internal class TrackConfigError(private val tracker: EventTelemetryTracker) : (String, String?) -> Unit {
    override fun invoke(error: String, detail: String?) = tracker.trackError(error, detail)
}
