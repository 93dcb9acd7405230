package io.cloudx.sdk.internal.telemetry

import org.json.JSONException
import org.json.JSONObject

/**
 * Strongly-typed analytics metrics.
 */
internal sealed class TelemetryMetric(
    val metricName: String
) {

    /**
     * Fires when the Fill Manager can no longer join the publisher to an auction.
     *
     * Two flavors:
     * - **Button-Joined** - auction still has a [TelemetryMetric.ButtonJoinedToAuction] in flight
     * - **Auction-Gated** - auction resolved before the publisher could join (typically auction shortfall)
     */
    data class PublisherOrphaned(
        val auctionId: String,
        val adFormat: AdType,
        val reasonCode: String,
        val reasonText: String?,
        val blockedBidCount: Int,
        val buttonJoined: Boolean
    ) : TelemetryMetric("publisher_orphaned")

    /**
     * Reports an adopted fill. Empty payloads are left out of the JSON.
     */
    data class FillAdopted(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val bidPayload: String = ""
    ) : TelemetryMetric("fill_adopted") {

        /**
         * Key order follows the put calls; each payload key appears only for a non-empty string,
         * so a key holding "" never occurs.
         */
        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                json.put("auctionTelemetryPayload", auctionPayload)
            }
            if (mediatorAttemptPayload.isNotEmpty()) {
                json.put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) {
                json.put("bidTelemetryPayload", bidPayload)
            }
            return json
        }
    }

    /**
     * Reports a deposited fill. Empty payloads are left out of the JSON.
     */
    data class FillDeposited(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val bidPayload: String = "",
        val inFlight: Boolean = false
    ) : TelemetryMetric("fill_deposited") {

        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                json.put("auctionTelemetryPayload", auctionPayload)
            }
            if (mediatorAttemptPayload.isNotEmpty()) {
                json.put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) {
                json.put("bidTelemetryPayload", bidPayload)
            }
            // inFlight is always written, even when false, unlike the payload strings, which are
            // left out when empty.
            json.put("inFlight", inFlight)
            return json
        }
    }

    /**
     * Reports a reload attempt for an expired ad.
     */
    data class ExpiredAdReload(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val outcome: Outcome,
        val attempt: Int,
        val publisherJoined: Boolean,
        val skipReason: SkipReason? = null,
        val expiredAuctionId: String
    ) : TelemetryMetric("expired_ad_reload") {

        /**
         * attempt is written as given, with no range check, so zero or negative values pass
         * through unchanged.
         */
        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            val json = JSONObject()
            // auction is nullable here, so the "auction" key is absent when no new auction context
            // exists; expiredAuctionId below is still always written.
            if (auction != null) {
                json.put("auction", auction.toJson())
            }
            if (auctionPayload.isNotEmpty()) {
                json.put("auctionTelemetryPayload", auctionPayload)
            }
            if (bidPayload.isNotEmpty()) {
                json.put("bidTelemetryPayload", bidPayload)
            }
            if (mediatorAttemptPayload.isNotEmpty()) {
                json.put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            json.put("outcome", outcome.code)
            json.put("attempt", attempt)
            json.put("publisherJoined", publisherJoined)
            // The "skipReason" key is present only when a reason is given; consumers must treat
            // its absence as no skip reason, not as an empty value.
            if (skipReason != null) {
                json.put("skipReason", skipReason.code)
            }
            json.put("expiredAuctionId", expiredAuctionId)
            return json
        }

        /**
         * The code strings are the values written to JSON, so renaming an enum constant is
         * harmless but changing a code changes the emitted telemetry.
         */
        enum class Outcome(val code: String) {
            Filled("filled"),
            Failed("failed"),
            Cancelled("cancelled"),
            Skipped("skipped"),
            Deferred("deferred")
        }

        /**
         * As with Outcome, code is the serialized value; keep these strings stable for consumers
         * of the JSON.
         */
        enum class SkipReason(val code: String) {
            Disabled("disabled"),
            LoadInFlight("load_in_flight"),
            Destroyed("destroyed"),
            Showing("showing"),
            Idle("idle")
        }
    }
}
