package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * HTTP block subobject for metric entries. Wire keys: `duration`, plus optional
 * `httpCode`, `requestSize`, `responseSize`, `error`.
 */
data class TelemetryHttp(
    val duration: Long,
    val httpCode: Int? = null,
    val requestSize: Long? = null,
    val responseSize: Long? = null,
    val error: TelemetryError? = null,
) {
    /**
     * Only duration is always written; each optional field is left out when null, and error nests
     * as its own object.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("duration", duration)
        if (httpCode != null) put("httpCode", httpCode)
        if (requestSize != null) put("requestSize", requestSize)
        if (responseSize != null) put("responseSize", responseSize)
        if (error != null) put("error", error.toJson())
    }
}
