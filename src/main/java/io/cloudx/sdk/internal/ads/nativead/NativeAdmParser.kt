/*
 * Turns a native ad JSON string into a NativeAdmAssets value, and separately reports whether the
 * adm declares a video asset. Both entry points first locate the native object with
 * nativeObjectOf, then walk its assets array entry by entry. parse routes each title, img and data
 * entry into a local slot by its type number, reads link.url, and logs a warning naming any
 * tracker fields it does not read. hasVideoAsset swallows JSON errors and answers false, while
 * parse lets JSONException reach its caller.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parses a JSON `adm` string into [NativeAdmAssets].
 *
 * The native object is either the root itself (when it has `assets`) or is
 * wrapped in a top-level `native` key, as an object or as the first element
 * of an array. Throws [JSONException] on malformed input.
 */
internal object NativeAdmParser {

    /**
     * Used only for warnings: dropped tracker fields and adm strings that fail video detection.
     */
    private val logger: CloudXLogger = CXLogger.forComponent("NativeAdmParser")

    private const val KEY_NATIVE = "native"
    private const val KEY_TITLE = "title"
    private const val KEY_IMG = "img"
    private const val KEY_DATA = "data"
    private const val KEY_TEXT = "text"
    private const val KEY_VALUE = "value"
    private const val KEY_ASSETS = "assets"
    private const val KEY_VIDEO = "video"
    private const val KEY_TYPE = "type"
    private const val KEY_EVENT_TRACKERS = "eventtrackers"
    private const val KEY_IMP_TRACKERS = "imptrackers"
    private const val KEY_LINK = "link"
    private const val KEY_CLICK_TRACKERS = "clicktrackers"
    private const val KEY_URL = "url"

    private const val IMG_TYPE_ICON = 1

    /**
     * Falls back to root whenever no native object is found. For example, {"native":[]} has no
     * first element, so root is returned, and it yields no assets.
     */
    private fun nativeObjectOf(root: JSONObject): JSONObject {
        if (root.has(KEY_ASSETS)) return root
        return when (val nativeValue = root.opt(KEY_NATIVE)) {
            is JSONObject -> nativeValue
            is JSONArray -> nativeValue.optJSONObject(0) ?: root
            else -> root
        }
    }

    /**
     * eventtrackers/imptrackers/link.clicktrackers are not parsed. Warn when the
     * server sent any of them, so a dropped measurement field is visible instead
     * of indistinguishable from a field that was never supplied.
     */
    private fun warnOnDroppedTrackers(nativeObject: JSONObject) {
        val dropped = buildList {
            if (nativeObject.has(KEY_EVENT_TRACKERS)) add(KEY_EVENT_TRACKERS)
            if (nativeObject.has(KEY_IMP_TRACKERS)) add(KEY_IMP_TRACKERS)
            // clicktrackers counts only when link is an object; a link of any other type adds
            // nothing.
            if (nativeObject.optJSONObject(KEY_LINK)?.has(KEY_CLICK_TRACKERS) == true) {
                add("$KEY_LINK.$KEY_CLICK_TRACKERS")
            }
        }
        if (dropped.isNotEmpty()) {
            logger.w(
                "Native adm tracker fields present but dropped during parse: ${dropped.joinToString()}. " +
                    "Measurement gap until the parser supports them."
            )
        }
    }

    /**
     * Data and image entries whose type matches none of these numbers are ignored.
     */
    private const val DATA_TYPE_SPONSORED = 1
    private const val DATA_TYPE_BODY = 2
    private const val DATA_TYPE_RATING = 3
    private const val DATA_TYPE_CTA = 12
    private const val IMG_TYPE_MAIN = 3

    /**
     * True when the adm declares a native video asset (`assets[].video` present).
     * A blank adm, an adm that does not parse as JSON, or one with no video asset
     * reports false.
     */
    fun hasVideoAsset(adm: String): Boolean {
        // Returns before constructing JSONObject, so a blank adm never reaches the catch block or
        // logs a warning.
        if (adm.isBlank()) return false
        return try {
            val assetsArray = nativeObjectOf(JSONObject(adm))
                .optJSONArray(KEY_ASSETS) ?: return false
            for (i in 0 until assetsArray.length()) {
                // Entries that are not objects are skipped rather than failing detection.
                if (assetsArray.optJSONObject(i)?.optJSONObject(KEY_VIDEO) != null) return true
            }
            false
        } catch (e: JSONException) {
            logger.w("Failed to parse adm for video detection; treating as non-video", e)
            false
        }
    }

    @Throws(JSONException::class)
    fun parse(adm: String): NativeAdmAssets {
        // Throws JSONException here when adm is not a JSON object; parseAndValidateAdm wraps it as
        // an IllegalStateException cause.
        val root = JSONObject(adm)
        val nativeObject = nativeObjectOf(root)

        // Each slot stays null unless a matching non-blank asset is found.
        var title: String? = null
        var body: String? = null
        var advertiser: String? = null
        var callToAction: String? = null
        var rating: Double? = null
        var iconUrl: String? = null
        var mainImageUrl: String? = null

        val assetsArray = nativeObject.optJSONArray(KEY_ASSETS)
        if (assetsArray != null) {
            for (i in 0 until assetsArray.length()) {
                val asset = assetsArray.optJSONObject(i) ?: continue
                // When several assets carry a title, the last non-blank one wins.
                asset.optJSONObject(KEY_TITLE)?.optString(KEY_TEXT)?.takeIf { it.isNotBlank() }?.let {
                    title = it
                }
                asset.optJSONObject(KEY_IMG)?.let { image ->
                    val imageUrl = image.optString(KEY_URL).takeIf { it.isNotBlank() }
                    if (imageUrl != null) {
                        // A missing type reads as -1 and matches neither branch. For example,
                        // {"img":{"url":"u","type":3}} sets mainImageUrl to "u".
                        when (image.optInt(KEY_TYPE, -1)) {
                            IMG_TYPE_ICON -> iconUrl = imageUrl
                            IMG_TYPE_MAIN -> mainImageUrl = imageUrl
                        }
                    }
                }
                asset.optJSONObject(KEY_DATA)?.let { data ->
                    val value = data.optString(KEY_VALUE).takeIf { it.isNotBlank() } ?: return@let
                    when (data.optInt(KEY_TYPE, -1)) {
                        DATA_TYPE_SPONSORED -> advertiser = value
                        DATA_TYPE_BODY -> body = value
                        // "4.5" becomes 4.5, but "five" becomes null and replaces any rating set
                        // by an earlier asset.
                        DATA_TYPE_RATING -> rating = value.toDoubleOrNull()
                        DATA_TYPE_CTA -> callToAction = value
                    }
                }
            }
        }

        val linkUrl = nativeObject.optJSONObject(KEY_LINK)?.optString(KEY_URL)?.takeIf { it.isNotBlank() }

        // Runs only after a successful parse, so malformed input never logs this warning.
        warnOnDroppedTrackers(nativeObject)

        return NativeAdmAssets(
            title = title,
            body = body,
            advertiser = advertiser,
            callToAction = callToAction,
            starRating = rating,
            iconUrl = iconUrl,
            mainImageUrl = mainImageUrl,
            linkUrl = linkUrl,
        )
    }
}
