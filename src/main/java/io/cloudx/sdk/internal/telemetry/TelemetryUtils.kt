/*
 * Builds the JSON pieces telemetry payloads share: a header holding an id, a timestamp and an
 * optional trusted timestamp, plus adapter version keys added to an existing object.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.util.randomUUID
import org.json.JSONObject

/**
 * Defaults are evaluated on each call, so a header built without arguments gets a new randomUUID()
 * id and the current epoch milliseconds.
 */
internal fun newTelemetryHeader(
    id: String = randomUUID(),
    timestamp: Long = System.currentTimeMillis(),
    clientTrustedTimestamp: Long? = null,
): JSONObject = JSONObject().apply {
    put("id", id)
    put("timestamp", timestamp)
    // When no trusted timestamp is given, the key is left out rather than written as null.
    clientTrustedTimestamp?.let { put("clientTrustedTimestamp", it) }
}

/** Writes the adapter's version facts that are known; a null one leaves its key out. */
internal fun JSONObject.putAdapterMetadata(
    adapterVersion: String?,
    networkSdkVersion: String?,
    minimumSdkVersion: String?,
    adapterApiVersion: Int?,
) {
    adapterVersion?.let { put("adapterVersion", it) }
    networkSdkVersion?.let { put("networkSdkVersion", it) }
    minimumSdkVersion?.let { put("minimumSdkVersion", it) }
    adapterApiVersion?.let { put("adapterApiVersion", it) }
}
