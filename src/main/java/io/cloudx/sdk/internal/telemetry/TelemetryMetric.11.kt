package io.cloudx.sdk.internal.telemetry

import org.json.JSONException
import org.json.JSONObject

// Each nested metric type builds its own JSON payload.
sealed class TelemetryMetric(
    val name: String,
    private val tags: List<TelemetryTag>?
) {
    /**
     * Method-call metrics carry only their name; each one sends an empty JSON object.
     */
    data object SetHasUserConsent : TelemetryMetric("method_set_has_user_consent", null) {
        override fun toJson() = JSONObject()
    }

    data object SetDoNotSell : TelemetryMetric("method_set_do_not_sell", null) {
        override fun toJson() = JSONObject()
    }

    data object SetUserKeyValues : TelemetryMetric("method_set_user_key_values", null) {
        override fun toJson() = JSONObject()
    }

    data object SetHashedUserId : TelemetryMetric("method_set_hashed_user_id", null) {
        override fun toJson() = JSONObject()
    }

    data object SetAppKeyValues : TelemetryMetric("method_set_app_key_values", null) {
        override fun toJson() = JSONObject()
    }

    data class SdkInit(
        val duration: Long,
        val error: TelemetryError? = null
    ) : TelemetryMetric("method_init", null) {
        @Throws(JSONException::class)
        override fun toJson() = JSONObject().apply {
            put("duration", duration)
            // A null error leaves the "error" key out entirely rather than writing a JSON null.
            error?.let { put("error", it.toJson()) }
        }
    }

    data class SdkInitRequest(
        val http: TelemetryHttp
    ) : TelemetryMetric("network_call_sdk_init_req", null) {
        @Throws(JSONException::class)
        override fun toJson(): JSONObject = http.toJson()
    }

    /**
     * The metric name is supplied by the caller, so one type covers several renderer metrics.
     */
    data class RendererError(
        val rendererContext: RendererTelemetryContext,
        val metricName: String,
        val reason: String? = null,
        val errorDomain: String? = null,
        val errorCode: Int? = null,
        val value: Long? = null,
    ) : TelemetryMetric(name = metricName, tags = null) {
        @Throws(JSONException::class)
        override fun toJson() = JSONObject().apply {
            put("renderer", rendererContext.toRendererJson())
            reason?.let { put("reason", it) }
            // The optional value is written under the key "duration", not "value".
            value?.let { put("duration", it) }

            // The nested "error" object is added only when a domain or code is present, so a
            // renderer error with neither carries no "error" key at all.
            if (errorDomain != null || errorCode != null) {
                val error = JSONObject().apply {
                    errorDomain?.let { put("domain", it) }
                    errorCode?.let { put("code", it) }
                }
                put("error", error)
            }
        }
    }
}
