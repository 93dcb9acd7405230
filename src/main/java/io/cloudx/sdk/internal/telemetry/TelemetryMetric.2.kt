package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * Each subclass fixes its telemetry code in the constructor call, so the code is never set by
 * callers and stays constant per metric type.
 */
sealed class TelemetryMetric(val telemetryCode: String) {

    data class AdapterError(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val bidPayload: String = "",
        val error: TelemetryError
    ) : TelemetryMetric("network_call_adapter_error") {
        /**
         * Key order here follows insertion, but JSONObject does not guarantee order, so consumers
         * should look keys up by name.
         */
        override fun toJson() = JSONObject().apply {
            put("auction", auction.toJson())
            // Empty payload strings, which are the defaults, leave the key out of the JSON
            // entirely rather than writing an empty value.
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("error", error.toJson())
        }
    }

    data class AdapterImpressionBeforeLoad(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val bidPayload: String = ""
    ) : TelemetryMetric("adapter_impression_before_load") {
        override fun toJson() = JSONObject().apply {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
        }
    }

    data class AdapterDestroyed(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val bidPayload: String = "",
        val reason: String
    ) : TelemetryMetric("adapter_destroyed") {
        override fun toJson() = JSONObject().apply {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            // The reason is written even when empty, unlike the payload fields.
            put("reason", reason)
        }
    }

    /**
     * This metric has no auction context because it describes a failure to locate an adapter
     * class.
     */
    data class AdapterDiscoveryFailure(
        val className: String,
        val error: TelemetryError
    ) : TelemetryMetric("adapter_discovery_failure") {
        override fun toJson() = JSONObject().apply {
            put("className", className)
            put("error", error.toJson())
        }
    }

}
