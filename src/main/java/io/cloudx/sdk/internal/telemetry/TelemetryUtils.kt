package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.util.randomUUID
import org.json.JSONObject

internal fun newTelemetryHeader(
    id: String = randomUUID(),
    timestamp: Long = System.currentTimeMillis(),
    clientTrustedTimestamp: Long? = null,
): JSONObject = JSONObject().apply {
    put("id", id)
    put("timestamp", timestamp)
    // The key is omitted rather than written as null when no trusted timestamp is given.
    clientTrustedTimestamp?.let { put("clientTrustedTimestamp", it) }
}
