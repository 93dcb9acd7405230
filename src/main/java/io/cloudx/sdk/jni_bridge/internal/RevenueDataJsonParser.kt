/*
 * Turns a JSON string into CloudXRevenueData, or returns null after logging a warning when the
 * input cannot be used. parse wraps parseObject in a catch-all. parseObject reads platform,
 * revenue and adFormat first and returns early through invalid at the first one that fails. It
 * then passes the optional fields to the builder. Every string field goes through optionalString,
 * so a blank, null or non-string value counts as absent.
 */
package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.CloudXRevenuePrecision
import io.cloudx.sdk.internal.CXLogger
import org.json.JSONObject
import java.util.Locale

internal object RevenueDataJsonParser {
    private val logger: CloudXLogger = CXLogger.forComponent("RevenueDataJsonParser")

    /**
     * Logs the reason with the reportRevenueData prefix and returns null, so callers can write `?:
     * return invalid(...)`.
     */
    private fun invalid(reason: String): CloudXRevenueData? {
        logger.w("reportRevenueData: $reason")
        return null
    }

    private fun requiredString(json: JSONObject, key: String) =
        json.optionalString(key)

    /**
     * Gives the trimmed string only when the key exists, is not JSON null, holds a String and is
     * not blank; for example "  AdMob " becomes "AdMob", while 5 or "   " become null.
     */
    private fun JSONObject.optionalString(key: String) =
        if (has(key) && !isNull(key)) (opt(key) as? String)?.trim()?.takeIf(String::isNotBlank) else null

    /**
     * Matching ignores case through Locale.ROOT lowercasing, and an unknown value is logged and
     * yields null instead of failing the whole parse.
     */
    private fun parseNullablePrecision(json: JSONObject): CloudXRevenuePrecision? =
        json.optionalString("precision")?.let { value ->
            when (value.lowercase(Locale.ROOT)) {
                "exact" -> CloudXRevenuePrecision.EXACT
                "estimated" -> CloudXRevenuePrecision.ESTIMATED
                "publisher_defined" -> CloudXRevenuePrecision.PUBLISHER_DEFINED
                "undefined" -> CloudXRevenuePrecision.UNDEFINED
                else -> null.also { logger.w("reportRevenueData: ignoring unknown precision=$value") }
            }
        }

    private fun parseObject(json: JSONObject): CloudXRevenueData? {
        val platform = (requiredString(json, "platform") ?: return invalid("missing platform"))
            .toCloudXRevenuePlatform()
        // A missing or JSON-null revenue fails here and so do NaN and infinite values, while a
        // value getDouble cannot read throws an exception that parse catches.
        val revenue = if (json.has("revenue") && !json.isNull("revenue")) {
            json.getDouble("revenue").takeIf(Double::isFinite) ?: return invalid("non-finite revenue")
        } else {
            return invalid("missing revenue")
        }
        val adFormat = requiredString(json, "adFormat") ?: return invalid("missing adFormat")
        val precision = parseNullablePrecision(json)
        return CloudXRevenueData.builder(platform, revenue, adFormat)
            .currencyCode(json.optionalString("currencyCode"))
            .precision(precision)
            .networkName(json.optionalString("networkName"))
            .adUnitId(json.optionalString("adUnitId"))
            .thirdPartyAdPlacementId(json.optionalString("thirdPartyAdPlacementId"))
            .creativeId(json.optionalString("creativeId"))
            .networkPlacement(json.optionalString("networkPlacement"))
            .countryCode(json.optionalString("countryCode"))
            .userSegment(json.optionalString("userSegment"))
            .build()
    }

    /**
     * Known names map to fixed constants regardless of case, so "admob" gives ADMOB, and any other
     * name becomes a custom platform holding the trimmed input.
     */
    private fun String.toCloudXRevenuePlatform(): CloudXRevenuePlatform = when {
        equals("AdMob", ignoreCase = true) -> CloudXRevenuePlatform.ADMOB
        equals("GAM", ignoreCase = true) -> CloudXRevenuePlatform.GAM
        equals("InMobi", ignoreCase = true) -> CloudXRevenuePlatform.INMOBI
        equals("TopOn", ignoreCase = true) -> CloudXRevenuePlatform.TOPON
        else -> CloudXRevenuePlatform.custom(this)
    }

    /**
     * Parses a JSON object into [CloudXRevenueData], or returns `null` on malformed or invalid
     * input. Any [Exception] thrown while parsing is logged and treated as `null`.
     */
    fun parse(json: String): CloudXRevenueData? = try {
        parseObject(JSONObject(json))
    } catch (cause: Exception) {
        logger.w("reportRevenueData: failed to parse JSON: ${cause.message}")
        null
    }
}
