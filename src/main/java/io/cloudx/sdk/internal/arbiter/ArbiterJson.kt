/*
 * Converts between arbiter JSON and the SDK's model types. jsonToArbiterResponse parses a response
 * body, and a bad body becomes NETWORK_INVALID_RESPONSE instead of an exception. toJson and
 * toJsonArray build the request's bid list, adding per-type fields. For AdMob and GAM bids they
 * also add the last realized price from an optional RealizedPriceStore.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.AdMobBid
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CustomBid
import io.cloudx.sdk.GamBid
import io.cloudx.sdk.LevelPlayBid
import io.cloudx.sdk.PubMaticBid
import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import org.json.JSONArray
import org.json.JSONObject

/**
 * The input is uppercased before it is compared with each constant's name, so a lowercase spelling
 * of a known name still matches. An unmatched value becomes a new anonymous platform that keeps
 * the raw string, not uppercased, as its name.
 */
private fun arbiterPlatformFromName(raw: String): CloudXArbiterPlatform {
    return when (raw.uppercase()) {
        CloudXArbiterPlatform.CLOUDX.name -> CloudXArbiterPlatform.CLOUDX
        CloudXArbiterPlatform.LEVELPLAY.name -> CloudXArbiterPlatform.LEVELPLAY
        CloudXArbiterPlatform.PUBMATIC.name -> CloudXArbiterPlatform.PUBMATIC
        CloudXArbiterPlatform.ADMOB.name -> CloudXArbiterPlatform.ADMOB
        CloudXArbiterPlatform.GAM.name -> CloudXArbiterPlatform.GAM
        CloudXArbiterPlatform.CUSTOM.name -> CloudXArbiterPlatform.CUSTOM
        CloudXArbiterPlatform.NONE.name -> CloudXArbiterPlatform.NONE
        else -> object : CloudXArbiterPlatform() { override val name: String = raw }
    }
}

/**
 * "platform" and "bidId" are required, while "extras" and "platformName" are optional. A missing
 * required key throws inside the try and ends as a failure.
 */
internal fun jsonToArbiterResponse(json: String): CXResult<ArbiterResponse> {
    return try {
        val o = JSONObject(json)
        val platformName = o.getString("platform")
        val platform = arbiterPlatformFromName(platformName)
        // Extras are read by toStringMap. An exception there fails the whole parse rather than
        // dropping only the extras.
        val extras = o.optJSONObject("extras")?.toStringMap() ?: emptyMap()
        // For example, {"platform":"gam","bidId":"b1"} gives platform GAM with platformName
        // falling back to GAM's name and empty extras.
        ArbiterResponse(
            platform = platform,
            platformName =  o.optPlatformName(platform.name),
            bidId = o.getString("bidId"),
            extras = extras,
        ).toSuccess()
    } catch (e: Exception) {
        // Logs and returns the failure with the original exception as its cause.
        CXLogger.e("ArbiterJson", "Failed to parse arbiter response JSON", e)
        CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(cause = e)
    }
}

private fun JSONObject.optPlatformName(fallback: String): String {
    // optString returns the fallback only when the key is absent. A JSON null comes back as the
    // text "null", so that is treated as absent too.
    val name = optString("platformName", fallback)
    return if (name.isNullOrBlank() || name == "null") fallback else name
}

/**
 * Serialises a [CloudXArbiterBid] to the JSON shape used in the arbiter request.
 * Base fields (`bidId`, `platform`, `platformName`, optional `extras`) are always present;
 * further fields depend on the bid type (for [CXArbiterBid], payloads are included only when
 * they are non-empty).
 *
 * When [realizedPriceStore] is non-null, AdMob and GAM bids additionally carry the last
 * realized CPM for the matching ad unit id under `lastRealizedEcpm` and
 * `lastRealizedPrecision`.
 */
internal fun CloudXArbiterBid.toJson(realizedPriceStore: RealizedPriceStore? = null): JSONObject {
    // bidId, platform and platformName are written for every bid, whatever its subtype.
    return JSONObject().apply {
        put("bidId", id)
        put("platform", platform.name)
        put("platformName", platformName)
        // Extras are left out when empty, not written as an empty object.
        if (extras.isNotEmpty()) {
            put("extras", JSONObject(extras))
        }
        // Subtypes not listed below get only the base fields.
        when (this@toJson) {
            is CXArbiterBid -> {
                put("adUnitId", adUnitId)
                put("networkName", networkName)
                // networkPlacement is omitted when null. auctionPayload and bidPayload are omitted
                // when empty, and the two arbiter payloads when null or blank.
                networkPlacement?.let { put("networkPlacement", it) }
                put("revenue", revenue)
                auctionPayload.takeIf { it.isNotEmpty() }?.let {
                    put("auctionPayload", it)
                }
                bidPayload.takeIf { it.isNotEmpty() }?.let {
                    put("bidPayload", it)
                }
                arbiterAuctionPayload?.takeIf { it.isNotBlank() }?.let {
                    put("arbiterAuctionPayload", it)
                }
                arbiterBidPayload?.takeIf { it.isNotBlank() }?.let {
                    put("arbiterBidPayload", it)
                }
            }
            is LevelPlayBid -> {
                put("networkName", networkName)
                // this@toJson names the bid, because apply makes the JSONObject the inner
                // receiver.
                put("revenue", this@toJson.revenue)
                put("precision", this@toJson.precision)
            }
            is PubMaticBid -> {
                put("price", this@toJson.price)
                this@toJson.partnerName?.let { put("partnerName", it) }
            }
            is AdMobBid -> {
                put("adUnitId", adUnitId)
                put("networkName", networkName)
                // The manual revenue is written as a double and omitted when null.
                manualRevenuePerImpressionUSD?.let {
                    put("manualRevenuePerImpressionUSD", it.toDouble())
                }
                // Last realized eCPM and precision for this ad unit, when a store is given.
                realizedPriceStore?.get(adUnitId)?.let { realized ->
                    put("lastRealizedEcpm", realized.cpm)
                    put("lastRealizedPrecision", realized.precision)
                }
            }
            is GamBid -> {
                put("adUnitId", adUnitId)
                put("networkName", networkName)
                manualRevenuePerImpressionUSD?.let {
                    put("manualRevenuePerImpressionUSD", it.toDouble())
                }
                // Same realized-price lookup as for AdMob: nothing is added when there is no store
                // or no entry for this adUnitId.
                realizedPriceStore?.get(adUnitId)?.let { realized ->
                    put("lastRealizedEcpm", realized.cpm)
                    put("lastRealizedPrecision", realized.precision)
                }
            }
            is CustomBid -> {
                put("networkName", networkName)
                put("revenuePerImpressionUSD", revenuePerImpressionUSD)
                // Precision is written by its name, unlike LevelPlay, whose precision value is
                // written directly.
                put("precision", this@toJson.precision.name)
            }
        }
    }
}

/** Serialises arbiter bids into a JSON array for the arbiter request body. */
internal fun Iterable<CloudXArbiterBid>.toJsonArray(realizedPriceStore: RealizedPriceStore? = null): JSONArray {
    // Bids are written in iteration order, and all of them share the same store.
    return JSONArray().apply { forEach { put(it.toJson(realizedPriceStore)) } }
}

private fun JSONObject.toStringMap(): Map<String, String> {
    // Each value is read with getString. Insertion order follows keys(), and an exception
    // propagates to the caller.
    val result = mutableMapOf<String, String>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = getString(key)
    }
    return result
}
