package io.cloudx.sdk.internal.telemetry

import org.json.JSONException
import org.json.JSONObject

/**
 * Each subtype carries a fixed event name; toJson supplies only the event's own fields, and the
 * payload-free objects return an empty object.
 */
sealed class TelemetryMetric(
    val name: String
) {
    /**
     * JSONObject.put can throw JSONException, for example on a non-finite number, so callers must
     * handle it.
     */
    @Throws(JSONException::class)
    abstract fun toJson(): JSONObject

    data class FillExpiredUncommitted(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val bidPayload: String = "",
        val reason: String
    ) : TelemetryMetric(name = "fill_expired_uncommitted") {

        override fun toJson(): JSONObject = JSONObject().apply {
            put("auction", auction.toJson())
            // Empty payloads are left out entirely rather than sent as empty strings, so a missing
            // key means no payload was supplied.
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put(
                "mediatorAttemptTelemetryPayload",
                mediatorAttemptPayload
            )
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("reason", reason)
        }
    }

    data class GlobalAdRevenueListenerError(val className: String, val error: TelemetryError) :
        TelemetryMetric(name = "ad_revenue_listener_error") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("className", className)
            put("error", error.toJson())
        }
    }

    data object LoadQueuedWhileShowing : TelemetryMetric(name = "load_queued_while_showing") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object LoadRejectedAutoRefresh : TelemetryMetric(name = "load_rejected_autorefresh") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object LoadRejectedConcurrency : TelemetryMetric(name = "load_rejected_concurrency") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object LoadRejectedInflight : TelemetryMetric(name = "load_rejected_inflight") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object LoadServedCached : TelemetryMetric(name = "load_served_cached") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data class LoadToBid(val duration: Long) : TelemetryMetric(name = "ad_load_to_bid_latency") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
        }
    }

    data class InitHostPinUsed(
        val host: String,
        val duration: Long,
        val providerId: String? = null,
        val dnsFilteredReason: String? = null
    ) : TelemetryMetric(name = "pinned_lookup_used") {
        override fun toJson() = JSONObject().apply {
            put("host", host)
            put("duration", duration)
            // providerId is written under the "reason" key, and only when it is neither null nor
            // empty.
            if (!providerId.isNullOrEmpty()) put("reason", providerId)
            // The filter reason is nested as {"error": {"errorCause": ...}} and left out when it
            // is null or empty.
            if (!dnsFilteredReason.isNullOrEmpty()) put(
                "error",
                JSONObject().put("errorCause", dnsFilteredReason)
            )
        }
    }
}
