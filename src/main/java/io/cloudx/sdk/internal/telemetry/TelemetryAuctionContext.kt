/*
 * Holds auction metadata and serializes it to JSON for telemetry. auctionId and adUnitId are
 * required and written as given, while the optional fields appear only when they hold non-blank
 * text.
 */
package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * Auction metadata serialized for telemetry emission.
 */
internal data class TelemetryAuctionContext(
    val auctionId: String,
    val adUnitId: String,
    val orchestrationId: String? = null,
    val adUnitType: String? = null,
    val adUnitName: String? = null,
    val placement: String? = null,
    val customData: String? = null,
    val mediatorName: String? = null,
    val winningBidderName: String? = null,
    val configPayload: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("auctionId", auctionId)
        put("adUnitId", adUnitId)
        // Optional fields are omitted when null, empty or whitespace, so absence means unknown;
        // auctionId above is written even when empty, as in load-failure contexts.
        orchestrationId?.takeIf { it.isNotBlank() }?.let { put("orchestrationId", it) }
        adUnitType?.takeIf { it.isNotBlank() }?.let { put("adUnitType", it) }
        adUnitName?.takeIf { it.isNotBlank() }?.let { put("adUnitName", it) }
        placement?.takeIf { it.isNotBlank() }?.let { put("placement", it) }
        customData?.takeIf { it.isNotBlank() }?.let { put("customData", it) }
        mediatorName?.takeIf { it.isNotBlank() }?.let { put("mediatorName", it) }
        winningBidderName?.takeIf { it.isNotBlank() }?.let { put("winningBidderName", it) }
    }
}
