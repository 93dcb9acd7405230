package io.cloudx.sdk.internal.ads.cachedbid

import org.json.JSONObject

/**
 * Marker for a reused cached bid, carrying the bid's age.
 */
internal data class CachedBidReuseMark(
    val bidAgeMs: Long,
) {
    /**
     * Serializes to a JSON object with a single "bidAgeMs" number field.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("bidAgeMs", bidAgeMs)
}
