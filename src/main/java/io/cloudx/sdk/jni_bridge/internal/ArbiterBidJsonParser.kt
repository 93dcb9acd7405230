/*
 * Turns a JSON array of arbiter bids into CloudXArbiterBid values. parse walks the array, and
 * parseBid sends each object to one per-platform builder based on its upper-cased platform field.
 * Those builders read required fields with throwing getters inside runCatching, so a bad entry is
 * logged and dropped while the rest survive. parseStringMap and nullableDouble supply the optional
 * maps and prices shared across builders.
 */
package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPrecision
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object ArbiterBidJsonParser {
    private val logger: CloudXLogger = CXLogger.forComponent("ArbiterBidJsonParser")

    /**
     * Never throws: a top-level parse failure logs and returns an empty list, whereas a bad
     * element only loses that element.
     */
    internal fun parse(json: String): List<CloudXArbiterBid> {
        return runCatching {
            val array = JSONArray(json)
            val bids = mutableListOf<CloudXArbiterBid>()
            for (index in 0 until array.length()) {
                // optJSONObject yields null for numbers, strings, nested arrays or JSON null at
                // this index, so in [1, {...}] only the second entry reaches parseBid.
                val obj = array.optJSONObject(index)
                if (obj == null) {
                    logger.w("arbiter: skipping non-object entry at index $index")
                    continue
                }

                parseBid(obj)?.let(bids::add)
            }
            bids.toList()
        }.getOrElse { err ->
            logger.w("arbiter: failed to parse top-level JSON: ${err.message}")
            emptyList()
        }
    }

    private fun parseBid(obj: JSONObject): CloudXArbiterBid? {
        // A missing platform gives an empty string, which falls to the unknown branch. Matching
        // ignores case, so "admob" selects ADMOB.
        val platform = obj.optString("platform").uppercase(Locale.ROOT)
        return when (platform) {
            "CLOUDX" -> parseCloudXBid(obj)
            "ADMOB" -> parseAdMobBid(obj)
            "GAM" -> parseGamBid(obj)
            "LEVELPLAY" -> parseLevelPlayBid(obj)
            "PUBMATIC" -> parsePubMaticBid(obj)
            "CUSTOM" -> parseCustomBid(obj)
            else -> {
                logger.w("arbiter: skipping bid with unknown platform: $platform")
                null
            }
        }
    }

    private fun parseCloudXBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        // An adFormat outside the six known names throws via error, which runCatching turns into a
        // logged skip.
        val ad = obj.getString("adFormat").let(::parseAdFormat)
            ?: error("unknown adFormat: ${obj.getString("adFormat")}")
        CloudXArbiterBid.cloudX(
            ad = CloudXBidAd(
                adFormat = ad,
                adUnitId = obj.getString("adUnitId"),
                placement = obj.optString("placement").ifEmpty { null },
                networkName = obj.getString("networkName"),
                networkPlacement = obj.optString("networkPlacement").ifEmpty { null },
                revenue = obj.getDouble("revenue"),
                adValues = parseStringMap(obj, "adValues"),
            ),
        )
    }.getOrElse { err ->
        logger.w("arbiter: skipping malformed CLOUDX bid: ${err.message}")
        null
    }

    private fun parseGamBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        CloudXArbiterBid.gam(
            adUnitId = obj.getString("adUnitId").also {
                require(it.isNotBlank()) { "blank adUnitId" }
            },
            networkName = obj.optString("networkName").ifBlank { null } ?: "gam",
            manualRevenuePerImpressionUSD = obj.nullableDouble("manualRevenuePerImpressionUSD"),
            extras = parseExtras(obj),
        )
    }.getOrElse { err ->
        logger.w("arbiter: skipping malformed GAM bid: ${err.message}")
        null
    }

    private fun parseAdMobBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        CloudXArbiterBid.adMob(
            adUnitId = obj.getString("adUnitId").also {
                require(it.isNotBlank()) { "blank adUnitId" }
            },
            networkName = obj.optString("networkName").ifBlank { null } ?: "admob",
            manualRevenuePerImpressionUSD = obj.nullableDouble("manualRevenuePerImpressionUSD"),
            extras = parseExtras(obj),
        )
    }.getOrElse { err ->
        logger.w("arbiter: skipping malformed ADMOB bid: ${err.message}")
        null
    }

    private fun parseLevelPlayBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        CloudXArbiterBid.levelPlay(
            networkName = obj.getString("networkName"),
            revenue = obj.getDouble("revenue"),
            precision = obj.getString("precision"),
            extras = parseExtras(obj),
        )
    }.getOrElse { err ->
        logger.w("arbiter: skipping malformed LEVELPLAY bid: ${err.message}")
        null
    }

    private fun parsePubMaticBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        CloudXArbiterBid.pubmatic(
            price = obj.getDouble("price"),
            partnerName = obj.optString("partnerName").ifEmpty { null },
            extras = parseExtras(obj),
        )
    }.getOrElse { err ->
        logger.w("arbiter: skipping malformed PUBMATIC bid: ${err.message}")
        null
    }

    private fun parseCustomBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        CloudXArbiterBid.custom(
            platformName = obj.getString("platformName").also {
                require(it.isNotBlank()) { "blank platformName" }
            },
            networkName = obj.optString("networkName"),
            revenuePerImpressionUSD = obj.getDouble("revenuePerImpressionUSD"),
            precision = CloudXArbiterPrecision.of(obj.getString("precision")),
            extras = parseExtras(obj),
        )
    }.getOrElse { err ->
        logger.w("arbiter: skipping malformed CUSTOM bid: ${err.message}")
        null
    }

    private fun parseAdFormat(value: String): CloudXAdFormat? {
        // Upper-cases before comparing with the enum names, so "app_open" maps to APP_OPEN and
        // anything unmatched maps to null.
        return when (value.uppercase(Locale.ROOT)) {
            CloudXAdFormat.BANNER.name -> CloudXAdFormat.BANNER
            CloudXAdFormat.MREC.name -> CloudXAdFormat.MREC
            CloudXAdFormat.INTERSTITIAL.name -> CloudXAdFormat.INTERSTITIAL
            CloudXAdFormat.APP_OPEN.name -> CloudXAdFormat.APP_OPEN
            CloudXAdFormat.REWARDED.name -> CloudXAdFormat.REWARDED
            CloudXAdFormat.NATIVE.name -> CloudXAdFormat.NATIVE
            else -> null
        }
    }

    private fun parseExtras(obj: JSONObject): Map<String, String> =
        parseStringMap(obj, "extras")

    /**
     * Copies only entries with a non-blank key, a non-null value and a non-blank string form; a
     * non-string value such as 5 is stored as "5" via optString. A missing key or a non-object
     * value gives an empty map.
     */
    private fun parseStringMap(obj: JSONObject, key: String): Map<String, String> {
        val extras = obj.optJSONObject(key) ?: return emptyMap()
        val parsed = mutableMapOf<String, String>()
        extras.keys().forEach { extraKey ->
            if (extraKey.isNotBlank() && !extras.isNull(extraKey)) {
                val value = extras.optString(extraKey)
                if (value.isNotBlank()) {
                    parsed[extraKey] = value
                }
            }
        }
        return parsed
    }

    /**
     * isNull is also true for an absent key, so both missing and null give null. A non-numeric
     * string makes getDouble throw, which drops the whole bid.
     */
    private fun JSONObject.nullableDouble(key: String): Double? =
        if (isNull(key)) null else getDouble(key)
}
