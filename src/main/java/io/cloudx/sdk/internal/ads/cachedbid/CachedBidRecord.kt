/*
 * Converts a cached bid and its auction context to a flat JSONObject and back. toJson writes each
 * field under a fixed key and nests the bid outcomes as an array of small objects. fromJson reads
 * the same keys, maps the ad type by name and each outcome by its wire string. Both directions
 * share the key constants in the companion, so renaming a key means records saved under the old
 * key fail to parse and fromJson returns null for them.
 */
package io.cloudx.sdk.internal.ads.cachedbid

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.telemetry.TelemetryBidOutcome
import org.json.JSONArray
import org.json.JSONObject

/**
 * A cached mediation bid together with the auction context it came from,
 * serializable to and from JSON.
 *
 * [bidOutcomes] holds the outcome of every bid in the auction. [arbiterAuctionPayload]
 * is optional and stored alongside [auctionPayload].
 */
internal data class CachedBidRecord(
    val processToken: String,
    val adUnitId: String,
    val adUnitName: String,
    val adType: AdType,
    val auctionId: String,
    val auctionPayload: String,
    val arbiterAuctionPayload: String?,
    val configPayload: String,
    val bidder: String,
    val price: Double,
    val exp: Long?,
    val effectiveTtlMs: Long,
    val bidJson: String,
    val roundId: String?,
    val lineItemId: String?,
    val bidOutcomes: List<TelemetryBidOutcome>,
    val savedAtWallMs: Long,
) {

    /**
     * The ad type is written by its name. fromJson can map it back only for the six types listed
     * in AD_TYPES.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put(PROCESS_TOKEN, processToken)
        put(AD_UNIT_ID, adUnitId)
        put(AD_UNIT_NAME, adUnitName)
        put(AD_TYPE, adType.name)
        put(AUCTION_ID, auctionId)
        put(AUCTION_PAYLOAD, auctionPayload)
        // putOpt leaves the key out when the value is null, and nullableString then reads the
        // absent key back as null. The same pattern applies to exp, roundId and lineItemId below.
        putOpt(ARBITER_AUCTION_PAYLOAD, arbiterAuctionPayload)
        put(CONFIG_PAYLOAD, configPayload)
        put(BIDDER, bidder)
        // JSONObject rejects NaN or infinite doubles with a JSONException. toJson has no try
        // block, so that exception reaches the caller.
        put(PRICE, price)
        putOpt(EXP, exp)
        put(EFFECTIVE_TTL_MS, effectiveTtlMs)
        put(BID_JSON, bidJson)
        putOpt(ROUND_ID, roundId)
        putOpt(LINE_ITEM_ID, lineItemId)
        // Each outcome becomes an object with three keys. The enum is stored by its wire string,
        // not its name, and toOutcomes matches on that string.
        val outcomes = JSONArray()
        for (outcome in bidOutcomes) {
            outcomes.put(
                JSONObject()
                    .put(OUTCOME_BID_PAYLOAD, outcome.bidPayload)
                    .put(OUTCOME, outcome.outcome.wire)
                    .put(OUTCOME_AUCTION_PAYLOAD, outcome.auctionPayload),
            )
        }
        put(BID_OUTCOMES, outcomes)
        put(SAVED_AT_WALL_MS, savedAtWallMs)
    }

    companion object {

        private const val PROCESS_TOKEN = "processToken"
        private const val AD_UNIT_ID = "adUnitId"
        private const val AD_UNIT_NAME = "adUnitName"
        private const val AD_TYPE = "adType"
        private const val AUCTION_ID = "auctionId"
        private const val AUCTION_PAYLOAD = "auctionPayload"
        private const val ARBITER_AUCTION_PAYLOAD = "arbiterAuctionPayload"
        private const val CONFIG_PAYLOAD = "configPayload"
        private const val BIDDER = "bidder"
        private const val PRICE = "price"
        private const val EXP = "exp"
        private const val EFFECTIVE_TTL_MS = "effectiveTtlMs"
        private const val BID_JSON = "bidJson"
        private const val ROUND_ID = "roundId"
        private const val LINE_ITEM_ID = "lineItemId"
        private const val BID_OUTCOMES = "bidOutcomes"
        private const val OUTCOME_BID_PAYLOAD = "bidPayload"
        private const val OUTCOME = "outcome"
        private const val OUTCOME_AUCTION_PAYLOAD = "auctionPayload"
        private const val SAVED_AT_WALL_MS = "savedAtWallMs"

        /**
         * Name-to-type lookup used only when reading. An ad type missing from this list can still
         * be written, but it reads back as null.
         */
        private val AD_TYPES: Map<String, AdType> =
            listOf(
                AdType.Interstitial,
                AdType.Rewarded,
                AdType.AppOpen,
                AdType.Native,
                AdType.AdView.Banner,
                AdType.AdView.MREC,
            ).associateBy { it.name }

        // Returns null for an unknown ad type or outcome, or when any field fails to parse.
        fun fromJson(json: JSONObject): CachedBidRecord? {
            return try {
                // This return and the one on the next line leave fromJson with null before any
                // field is read. They cover an unrecognised ad type or any unrecognised outcome.
                val adType = AD_TYPES[json.getString(AD_TYPE)] ?: return null
                val outcomes = json.getJSONArray(BID_OUTCOMES).toOutcomes() ?: return null
                CachedBidRecord(
                    processToken = json.getString(PROCESS_TOKEN),
                    adUnitId = json.getString(AD_UNIT_ID),
                    adUnitName = json.getString(AD_UNIT_NAME),
                    adType = adType,
                    auctionId = json.getString(AUCTION_ID),
                    auctionPayload = json.getString(AUCTION_PAYLOAD),
                    arbiterAuctionPayload = json.nullableString(ARBITER_AUCTION_PAYLOAD),
                    configPayload = json.getString(CONFIG_PAYLOAD),
                    bidder = json.getString(BIDDER),
                    price = json.getDouble(PRICE),
                    exp = json.nullableLong(EXP),
                    effectiveTtlMs = json.getLong(EFFECTIVE_TTL_MS),
                    bidJson = json.getString(BID_JSON),
                    roundId = json.nullableString(ROUND_ID),
                    lineItemId = json.nullableString(LINE_ITEM_ID),
                    bidOutcomes = outcomes,
                    savedAtWallMs = json.getLong(SAVED_AT_WALL_MS),
                )
            } catch (_: Exception) {
                // A JSONException from a missing required key or a value of the wrong type ends up
                // here. A whole record is dropped rather than returned partly filled.
                null
            }
        }

        /**
         * Returns null as soon as one entry's outcome string matches no wire value, discarding
         * every outcome read so far. For example, an array of two entries where the second has an
         * unknown outcome gives null. A non-object entry or missing key throws instead, and
         * fromJson's catch handles it.
         */
        private fun org.json.JSONArray.toOutcomes(): List<TelemetryBidOutcome>? {
            // Presized to the array length, since every entry is added or the whole list is
            // abandoned.
            val result = ArrayList<TelemetryBidOutcome>(length())
            for (index in 0 until length()) {
                val entry = getJSONObject(index)
                val wire = entry.getString(OUTCOME)
                val outcome =
                    TelemetryBidOutcome.Outcome.entries.firstOrNull { it.wire == wire }
                        ?: return null
                result.add(
                    TelemetryBidOutcome(
                        bidPayload = entry.getString(OUTCOME_BID_PAYLOAD),
                        outcome = outcome,
                        // Optional; defaults to an empty string when absent.
                        auctionPayload = entry.optString(OUTCOME_AUCTION_PAYLOAD, ""),
                    ),
                )
            }
            // An empty array yields an empty list, which is accepted.
            return result
        }

        /**
         * The has check keeps an absent key from throwing, and isNull treats an explicit JSON null
         * like an absent key.
         */
        private fun JSONObject.nullableLong(key: String): Long? =
            if (has(key) && !isNull(key)) getLong(key) else null

        /**
         * Same absent-or-null handling as nullableLong, used for arbiterAuctionPayload, roundId
         * and lineItemId.
         */
        private fun JSONObject.nullableString(key: String): String? =
            if (has(key) && !isNull(key)) getString(key) else null
    }
}
