/*
 * Converts a pending telemetry event (endpoint URL plus event text) to one JSON line and back.
 */
package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

internal data class PendingTelemetryEvent(
    val endpointUrl: String,
    val event: String,
) {
    fun toJsonLine(): String {
        return JSONObject()
            .put("endpointUrl", endpointUrl)
            .put("event", event)
            .toString()
    }

    companion object {
        fun fromJsonLine(json: String): PendingTelemetryEvent? {
            val obj = JSONObject(json)
            val endpointUrl = obj.optString("endpointUrl")
            val event = obj.optString("event")
            // optString reads an absent key as empty, so a line missing either field yields null
            // instead of an event.
            if (endpointUrl.isBlank() || event.isBlank()) return null
            return PendingTelemetryEvent(
                endpointUrl = endpointUrl,
                event = event,
            )
        }
    }
}
