package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * kind names the event type and stays out of toJson, which carries only the payload fields.
 */
internal abstract class TelemetryMetric(val kind: String) {

    /**
     * Metrics without data serialize to an empty object, and their kind alone identifies the
     * event.
     */
    data object PreloadStarted : TelemetryMetric("preload_started") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object PreloadCommitted : TelemetryMetric("preload_committed") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object PreloadExpiredUnused : TelemetryMetric("preload_expired_unused") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data class PreloadSkipped(
        val reason: String,
    ) : TelemetryMetric("preload_skipped") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("reason", reason)
        }
    }

    data class PreloadDisabled(
        val commitRate: Double,
    ) : TelemetryMetric("preload_disabled") {
        override fun toJson(): JSONObject = JSONObject().apply {
            // org.json rejects NaN and infinite doubles with a JSONException, so commitRate must
            // be finite here.
            put("commitRate", commitRate)
        }
    }

    /**
     * Internal metric for SDK-side method invocation telemetry.
     * Payload fields:
     * - `duration`
     * - `auction` (optional, nested)
     * - `auctionTelemetryPayload` (optional)
     * - `mediatorAttemptTelemetryPayload` (optional)
     * - `error` (optional)
     */
    data class MethodLoad(
        val duration: Long,
        val auction: TelemetryAuctionContext? = null,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val error: TelemetryError? = null,
        val configPayload: String? = null,
    ) : TelemetryMetric("method_load") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
            // Null optional fields are skipped rather than written as JSON null, so consumers see
            // only keys that carry data.
            if (auction != null) put("auction", auction.toJson())
            // An empty payload string counts as absent, so the key is left out rather than sent as
            // "".
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            if (error != null) put("error", error.toJson())
        }
    }

    /**
     * Internal metric for SDK-side method invocation telemetry.
     * Payload fields:
     * - `duration`
     * - `auction` (optional, nested)
     * - `auctionTelemetryPayload` (optional)
     * - `mediatorAttemptTelemetryPayload` (optional)
     * - `error` (optional)
     */
    data class MethodShow(
        val duration: Long,
        val auction: TelemetryAuctionContext? = null,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val error: TelemetryError? = null,
    ) : TelemetryMetric("method_show") {
        override fun toJson(): JSONObject = JSONObject().apply {
            // duration is always present, even when the call failed and error is set.
            put("duration", duration)
            if (auction != null) put("auction", auction.toJson())
            // This follows the same rule as MethodLoad: an empty string means no payload, and the
            // key is omitted.
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            if (error != null) put("error", error.toJson())
        }
    }

}
