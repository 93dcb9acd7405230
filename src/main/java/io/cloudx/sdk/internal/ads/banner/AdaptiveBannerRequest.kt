package io.cloudx.sdk.internal.ads.banner

import org.json.JSONObject

/**
 * Adaptive sizing hints for an inline adaptive banner request.
 *
 * Serialized shape: `{"type": "inline", "w": <widthDp>, ["maxHeight": <maxHeightDp>]}`.
 * `maxHeight` is omitted when null.
 *
 * @property widthDp the requested creative width, in density-independent pixels (aka dp).
 * @property maxHeightDp the maximum creative height, in dp, or null for no limit.
 */
internal data class AdaptiveBannerRequest(
    val widthDp: Int,
    val maxHeightDp: Int?,
) {
    /**
     * Example: width 320 with no height limit gives {"type":"inline","w":320}; the maxHeight key
     * only appears when a limit is set.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("type", "inline")
        put("w", widthDp)
        maxHeightDp?.let { put("maxHeight", it) }
    }
}
