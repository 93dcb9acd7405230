package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * Error subobject for log/metric entries. Wire keys: `errorCode`, `errorMessage`, `errorCause`.
 */
data class TelemetryError(
    val errorCode: Int,
    val errorMessage: String,
    val errorCause: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("errorCode", errorCode)
        put("errorMessage", errorMessage)
        // errorCause is omitted entirely when null rather than written as a JSON null.
        if (errorCause != null) put("errorCause", errorCause)
    }
}
