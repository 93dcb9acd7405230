package io.cloudx.sdk.internal.telemetry

import org.json.JSONException
import org.json.JSONObject

/**
 * Each subclass passes a fixed metric name to the constructor and serializes only its own fields;
 * the name itself is not written by toJson.
 */
sealed class TelemetryMetric(val name: String) {

    @Throws(JSONException::class)
    abstract fun toJson(): JSONObject

    data class AdapterInit(
        val adNetwork: String,
        val duration: Long,
        val error: TelemetryError? = null,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null,
    ) : TelemetryMetric("network_call_adapter_init") {
        @Throws(JSONException::class)
        override fun toJson(): JSONObject = JSONObject().apply {
            put("adNetwork", adNetwork)
            put("duration", duration)
            // The "error" key is left out entirely when there is no error, rather than written as
            // null.
            error?.let { put("error", it.toJson()) }
            // putAdapterMetadata receives every optional field, including nulls; how it treats
            // them is decided there.
            putAdapterMetadata(adapterVersion, networkSdkVersion, minimumSdkVersion, adapterApiVersion)
        }
    }

    data class AdapterInitAll(
        val duration: Long,
        val adapterCount: Int,
    ) : TelemetryMetric("adapter_init_all") {
        @Throws(JSONException::class)
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
            put("adapterCount", adapterCount)
        }
    }

    /**
     * Per-adapter init soft timeout.
     */
    data class AdapterInitSoftTimeout(
        val adNetwork: String,
        val duration: Long,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null,
    ) : TelemetryMetric("network_call_adapter_init_soft_timeout") {
        @Throws(JSONException::class)
        override fun toJson(): JSONObject = JSONObject().apply {
            put("adNetwork", adNetwork)
            put("duration", duration)
            putAdapterMetadata(adapterVersion, networkSdkVersion, minimumSdkVersion, adapterApiVersion)
        }
    }

    data class AdapterLoad(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val bidPayload: String = "",
        val duration: Long,
        val error: TelemetryError? = null
    ) : TelemetryMetric("network_call_adapter_load") {
        @Throws(JSONException::class)
        override fun toJson(): JSONObject = JSONObject().apply {
            // The auction context is always nested as an object, whatever the payload values.
            put("auction", auction.toJson())
            // Payloads are only sent when present
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            // Duration is written on every load, successful or failed.
            put("duration", duration)
            error?.let { put("error", it.toJson()) }
        }
    }

}
