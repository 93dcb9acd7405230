package io.cloudx.sdk.internal.telemetry

import org.json.JSONException
import org.json.JSONObject

/**
 * The name is only held privately here and never written by any toJson, so each subclass's JSON
 * carries only its own fields.
 */
sealed class TelemetryMetric(
    private val name: String,
) {

    @Throws(JSONException::class)
    abstract fun toJson(): JSONObject

    data class BidTokenCollectionAll(
        val duration: Long,
        val adapterCount: Int,
    ) : TelemetryMetric("bid_token_collection_all") {
        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("duration", duration)
            json.put("adapterCount", adapterCount)
            return json
        }
    }

    data class BidTokenCollection(
        val adNetwork: String,
        val duration: Long,
        val error: TelemetryError? = null,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null,
    ) : TelemetryMetric("network_call_bid_token") {
        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            val json = JSONObject()

            json.put("adNetwork", adNetwork)
            json.put("duration", duration)

            // A null error leaves the "error" key out entirely instead of writing a JSON null.
            error?.let {
                json.put("error", it.toJson())
            }

            // The shared helper writes the optional adapter fields into the same object, after
            // adNetwork, duration and error.
            putAdapterMetadata(json, adapterVersion, networkSdkVersion, minimumSdkVersion, adapterApiVersion)

            return json
        }
    }

    /**
     * Reports a cached bid that was reused for an auction.
     */
    internal data class CachedBidReused(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val bidAgeMs: Long,
    ) : TelemetryMetric("cached_bid_reused") {
        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            val json = JSONObject()
            auction?.let { json.put("auction", it.toJson()) }
            // An empty payload string is treated as absent: the key is left out instead of being
            // sent as "", so the defaults produce no payload keys.
            if (auctionPayload.isNotEmpty()) json.put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) json.put("bidTelemetryPayload", bidPayload)
            // bidAgeMs is always written, even when auction is null and both payloads are empty.
            json.put("bidAgeMs", bidAgeMs)
            return json
        }
    }

    /**
     * Reports a cached bid that was dropped. [reason] is sent as its flat code;
     * [errorCode] is sent only when set.
     */
    internal data class CachedBidDropped(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val reason: Reason,
        val errorCode: Int? = null,
        val bidAgeMs: Long,
    ) : TelemetryMetric("cached_bid_dropped") {
        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            val json = JSONObject()
            auction?.let { json.put("auction", it.toJson()) }
            if (auctionPayload.isNotEmpty()) json.put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) json.put("bidTelemetryPayload", bidPayload)
            // Only the flat string code is sent, so renaming an enum constant leaves the payload
            // unchanged while changing a code string alters what the receiver gets.
            json.put("reason", reason.code)
            // A null errorCode leaves the key out, so a receiver cannot tell "not set" from a
            // missing field.
            errorCode?.let { json.put("errorCode", it) }
            json.put("bidAgeMs", bidAgeMs)
            return json
        }

        /**
         * Codes are lowercase snake_case; each one must stay unique, or two drop reasons become
         * indistinguishable.
         */
        internal enum class Reason(val code: String) {
            Expired("expired"),
            Unreadable("unreadable"),
            FormatMismatch("format_mismatch"),
            Unparseable("unparseable"),
            GuardedNetwork("guarded_network"),
            ClockRewound("clock_rewound"),
            UntrustedClock("untrusted_clock"),
            LoadFailed("load_failed"),
        }
    }
}
