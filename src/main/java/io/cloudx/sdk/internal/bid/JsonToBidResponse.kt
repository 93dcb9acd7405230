package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.toAdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toBundle
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses OpenRTB JSON bid responses into [BidResponse] objects.
 *
 * ## Response parsing
 *
 * 1. Top-level [id] is parsed
 * 2. Each [seatbid] is parsed with its [bid] array decoded through [toBidOrNull]
 * 3. Tracking payloads ([auctionTelemetryPayload], [arbiterAuctionPayload]) are extracted
 *
 * @see BidResponse for the parsed output type
 * @see Bid for individual bid representation
 * @see AdNetwork for network identification
 */
private const val PROVIDER = "provider"

private const val CLOUDX_PROVIDER = "cloudx"

private val logger = CXLogger.forComponent("jsonToBidResponse")

internal suspend fun jsonToBidResponse(json: String, eventTelemetryTracker: EventTelemetryTracker): CXResult<BidResponse> =
    withIOContext {
        try {
            val jsonObj = JSONObject(json)
            toBidResponse(jsonObj).toSuccess()
        } catch (c: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation is not reported as a parse error.
            throw c
        } catch (e: Exception) {
            logger.e("Failed to parse bid response", e)
            eventTelemetryTracker.trackError("Bid response JSON parsing failed: ${e.message}", e.stackTraceToString())
            CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(cause = e)
        }
    }

/**
 * Converts an OpenRTB response [JSONObject] into a [BidResponse].
 *
 * ## Extraction details
 *
 * - [id]: required string at top level
 * - [seatbid]: optional [JSONArray], converted through [toSeatBids]
 * - [ext.cloudx.auctionTelemetryPayload]: opaque string for arbiter tracking
 * - [ext.cloudx.arbiterAuctionPayload]: optional non-blank string
 *
 * Items in `seatbid[].bid[]` that are skipped by [toBidOrNull] are left out rather than
 * failing the entire response. Other parse failures propagate up and fail the entire response.
 *
 * @receiver JSON object representing the OpenRTB BidResponse
 * @return Parsed [BidResponse] with telemetry payloads and bid seats
 */
private fun toBidResponse(obj: JSONObject): BidResponse {
    val id = obj.getString("id")
    val nonBidInfo = parseNonBidInfo(obj)
    val participants = parseParticipants(obj)
    val ext = obj.optJSONObject("ext")?.optJSONObject("cloudx")
    // An absent telemetry payload becomes an empty string, never null.
    val bidTelemetryPayload = ext?.optString("auctionTelemetryPayload", "") ?: ""
    val arbiterPayload = ext?.optStringValue("arbiterAuctionPayload")

    val rawSeats = obj.optJSONArray("seatbid")
    val seats = rawSeats?.toSeatBids(participants) ?: emptyList()

    return BidResponse(
        auctionId = id,
        seatBids = seats,
        auctionPayload = bidTelemetryPayload,
        arbiterAuctionPayload = arbiterPayload,
        nbr = nonBidInfo.nbr,
        seatNonBids = nonBidInfo.seatNonBids,
    )
}

private fun parseNonBidInfo(obj: JSONObject): NonBidInfo {
    // A present non-numeric nbr such as a string yields null instead of optInt's coerced value.
    val nbr = if (obj.has("nbr") && !obj.isNull("nbr")) {
        obj.optInt("nbr").takeIf { obj.opt("nbr") is Number }
    } else {
        null
    }

    val seatNonBids = obj.optJSONObject("ext")
        ?.optJSONObject("prebid")
        ?.optJSONArray("seatnonbid")
        ?.toSeatNonBids()
        ?: emptyList()

    return NonBidInfo(nbr = nbr, seatNonBids = seatNonBids)
}

private fun parseParticipants(obj: JSONObject): Map<Int, Participant> {
    val auction = obj.optJSONObject("ext")?.optJSONObject("cloudx")?.optJSONObject("auction")
        ?: return emptyMap()
    val participants = auction.optJSONArray("participants") ?: return emptyMap()
    val result = mutableMapOf<Int, Participant>()

    for (i in 0 until participants.length()) {
        val participant = participants.optJSONObject(i) ?: continue
        // Participants without a non-negative rank are ignored. A duplicate rank keeps the last
        // entry in the array.
        val rank = participant.optInt("rank", -1)
        if (rank >= 0) {
            val round = participant.optString("round").takeIf { it.isNotBlank() }
            val lineItemId = participant.optString("lineItemId").takeIf { it.isNotBlank() }
            result[rank] = Participant(round, lineItemId)
        }
    }

    return result
}

private fun JSONArray.toSeatBids(participants: Map<Int, Participant>): List<SeatBid> {
    val out = mutableListOf<SeatBid>()
    // Unlike bids inside it, a seatbid entry that is not an object, or that lacks a bid array,
    // throws and fails the entire response.
    repeat(length()) { index ->
        val jsonObject = getJSONObject(index)
        val bidsJsonArray = jsonObject.getJSONArray("bid")
        val bids = bidsJsonArray.toBids(participants)
        val seat = SeatBid(bids)
        out += seat
    }
    return out
}

private fun JSONArray.toSeatNonBids(): List<SeatNonBid> {
    val out = mutableListOf<SeatNonBid>()
    repeat(length()) { index ->
        val obj = optJSONObject(index) ?: return@repeat
        val nonBids = obj.optJSONArray("nonbid")?.toNonBids() ?: emptyList()
        out += SeatNonBid(
            seat = obj.optNullableString("seat"),
            nonBids = nonBids,
        )
    }
    return out
}

private fun JSONArray.toNonBids(): List<NonBid> {
    val out = mutableListOf<NonBid>()
    repeat(length()) { index ->
        val obj = optJSONObject(index) ?: return@repeat
        out += NonBid(
            impId = obj.optNullableString("impid"),
            statusCode = obj.optInt("statuscode", 0),
        )
    }
    return out
}

private fun JSONArray.toBids(participants: Map<Int, Participant>): List<Bid> {
    val out = mutableListOf<Bid>()
    repeat(length()) { index ->
        val obj = getJSONObject(index)
        toBidOrNull(obj) { rank -> participants[rank] }?.let(out::add)
    }
    return out
}

/**
 * Parses a previously saved bid JSON, attaching the given round and line item
 * regardless of the bid's rank. Returns null when the bid cannot be parsed.
 */
internal fun parseSavedBid(bidJson: String, roundId: String?, lineItemId: String?): Bid? =
    try {
        // A saved bid gets the caller's round and line item for any rank. Skipped bids return null
        // just like parse exceptions.
        toBidOrNull(JSONObject(bidJson)) { Participant(roundId, lineItemId) }
    } catch (c: CancellationException) {
        throw c
    } catch (e: Exception) {
        logger.w("Failed to parse saved bid: ${e.message}")
        null
    }

private fun toBidOrNull(
    obj: JSONObject,
    participantForRank: (Int) -> Participant?,
): Bid? {
    // getBidOwner and getRank read ext.cloudx with throwing getters, so a bid without ext.cloudx,
    // adaptercode or rank throws. That failure is not a skip and propagates to fail the whole
    // response or the saved-bid parse.
    val bidOwner = getBidOwner(obj)
    val network = bidOwner.adNetwork
    val rawAdapterCode = bidOwner.rawAdaptercode
    val safeCreativeType = getCreativeType(obj)
    val safePlayerConfig = obj.getPlayerConfig()
    val safeAdMarkup = getAdMarkup(obj, network)
    // The creative type is resolved before this check because a CloudX bid is rendered by crtype,
    // and without it the bid is dropped rather than failing the response.
    if (network == AdNetwork.CloudX && safeCreativeType == null) {
        logger.e("CloudX bid missing required ext.crtype -- skipping bid")
        return null
    }
    // AppLovin Waterfall bids may lack markup and are kept as unpriced; any other network needs a
    // render payload.
    if (safeAdMarkup == null && network != AdNetwork.AppLovinWaterfall) {
        logger.e("Bid ${obj.optString("id")} missing render payload -- skipping bid")
        return null
    }
    val rank = getRank(obj)
    val participant = participantForRank(rank)
    val adapterExtras = if (network == AdNetwork.AppLovinWaterfall) {
        // Extras are optional for AppLovin Waterfall, so a malformed adapter_extras object falls
        // back to an empty Bundle. For other networks the same failure throws and fails the whole
        // response.
        runCatching { getAdapterExtras(obj) }.getOrDefault(Bundle.EMPTY)
    } else {
        getAdapterExtras(obj)
    }
    val appLovinWaterfallCpmMilli = if (network == AdNetwork.AppLovinWaterfall) {
        validateAppLovinWaterfallSelection(obj)
    } else {
        null
    }
    // An AppLovin Waterfall bid without markup or a validated price carries no revenue.
    val isUnpricedWaterfall = network == AdNetwork.AppLovinWaterfall &&
        (safeAdMarkup == null || appLovinWaterfallCpmMilli == null)

    return Bid(
        id = obj.getString("id"),
        adm = safeAdMarkup ?: "",
        revenue = appLovinWaterfallCpmMilli?.divide(THOUSAND)?.toDouble()
            ?: if (isUnpricedWaterfall) 0.0 else getRevenue(obj),
        adNetwork = network,
        rank = rank,
        adapterExtras = adapterExtras,
        rawJson = obj,
        exp = getExpiration(obj),
        creativeType = safeCreativeType,
        playerConfig = safePlayerConfig,
        dealId = obj.optString("dealid").takeIf { it.isNotBlank() },
        creativeId = obj.optString("crid").takeIf { it.isNotBlank() },
        roundId = participant?.roundId,
        lineItemId = participant?.lineItemId,
        bidPayload = getBidPayload(obj),
        arbiterBidPayload = getArbiterBidPayload(obj),
        /**
         * OpenRTB Bid.mtype: numeric Markup Type — 1=Banner, 2=Video,
         * 3=Audio, 4=Native. Bids without mtype are accepted and keep [Bid.markupType] null.
         */
        mtype = getMtype(obj),
        /**
         * The raw `ext.cloudx.adaptercode` string as sent in the bid.
         */
        networkNameRaw = rawAdapterCode,
        /**
         * OpenRTB Bid.adomain: advertiser domains. null = field absent in the bid JSON
         * or present but containing only blank entries.
         */
        adomain = getAdomain(obj),
        invalidWaterfallSelection = isUnpricedWaterfall,
        /**
         * `ext.cloudx.cacheable`: only a JSON `true` reads as `true`; any other value
         * and an absent key read as `false`.
         */
        cacheable = obj.optJSONObject("ext")?.optJSONObject("cloudx")?.let { ext ->
            ext.opt("cacheable") == true
        } ?: false,
    )
}

/**
 * OpenRTB Bid.mtype: Markup Type — 1=Banner, 2=Video, 3=Audio, 4=Native.
 *
 * An absent or JSON-null `mtype` yields null silently. A present non-numeric `mtype`
 * is logged at warn and yields null. A numeric value is truncated to Int; a recognised
 * value returns the matching [OpenRtbMarkupType], an unknown one is logged at warn
 * and yields null.
 */
private fun getMtype(obj: JSONObject): OpenRtbMarkupType? {
    val rawValue = obj.opt("mtype")
    if (rawValue == null || rawValue == JSONObject.NULL) return null

    val numericValue = rawValue as? Number
    if (numericValue == null) {
        logger.w(
            "Ignoring invalid bid mtype value '$rawValue' (${rawValue.javaClass.simpleName}); " +
                "expected numeric OpenRTB mtype",
        )
        return null
    }
    return OpenRtbMarkupType.from(numericValue.toInt()).also { knownMtype ->
        if (knownMtype == null) {
            logger.w("Ignoring unknown OpenRTB mtype value ${numericValue.toInt()}")
        }
    }
}

// OpenRTB Bid.adomain: entries are trimmed and blank ones dropped; absent or all-blank yields null.
private fun getAdomain(obj: JSONObject): List<String>? {
    val arr = obj.optJSONArray("adomain") ?: return null
    val result = (0 until arr.length())
        .map { arr.optString(it).trim() }
        .filter { it.isNotEmpty() }
    return result.takeIf { it.isNotEmpty() }
}

/**
 * Extracts the expiration in seconds from the optional `exp` bid field.
 *
 * - Absent, JSON-null, or non-numeric exp yields null.
 * - Int/Long/Short/Byte are taken as they are.
 * - BigInteger/BigDecimal/Double/Float must be integral and representable as [Long]
 *   seconds; Double/Float must also be below 2^53 in magnitude. Otherwise null.
 * - A zero or negative expiration yields null.
 */
private fun getExpiration(obj: JSONObject): Long? {
    val rawExp = obj.opt("exp")
    val seconds = when (rawExp) {
        null -> return null
        is Int -> rawExp.toLong()
        is Long -> rawExp
        is Short -> rawExp.toLong()
        is Byte -> rawExp.toLong()
        is BigInteger -> rawExp.toExactSeconds() ?: return null
        is BigDecimal -> rawExp.toExactSeconds() ?: return null
        is Double -> rawExp.toExactSeconds() ?: return null
        is Float -> rawExp.toDouble().toExactSeconds() ?: return null
        else -> return null
    }
    // A zero or negative exp is treated as no expiration.
    return seconds.takeIf { it > 0L }
}

// Doubles are only exact integers below 2^53.
private fun Double.toExactSeconds(): Long? {
    // 2^53 is 9,007,199,254,740,992; above that not every integer is representable, so a value
    // such as 1.5 or 2^60 is rejected.
    if (!isFinite() || this != Math.rint(this) || abs(this) >= 9_007_199_254_740_992.0) return null
    return toLong()
}

/**
 * At most 63 bits fits a signed Long, so toLong never wraps.
 */
private fun BigInteger.toExactSeconds(): Long? = takeIf { bitLength() <= Long.SIZE_BITS - 1 }?.toLong()
private fun BigDecimal.toExactSeconds(): Long? =
    try {
        // toBigIntegerExact throws for fractional values, so 30.5 yields null while 30.0 yields
        // 30.
        toBigIntegerExact().toExactSeconds()
    } catch (_: ArithmeticException) {
        null
    }

/**
 * Gets CloudX bid revenue from [ext.cloudx.revenue].
 */
private fun getRevenue(obj: JSONObject): Double =
    obj.getJSONObject("ext")
        .getJSONObject("cloudx")
        .getDouble("revenue")

/**
 * Gets the CloudX bid rank from [ext.cloudx.rank].
 */
private fun getRank(obj: JSONObject): Int =
    obj.getJSONObject("ext")
        .getJSONObject("cloudx")
        .getInt("rank")

/**
 * Extracts the bid telemetry payload from [ext.cloudx.bidTelemetryPayload],
 * or an empty string when it is absent.
 */
private fun getBidPayload(obj: JSONObject): String =
    obj.getJSONObject("ext")
        .getJSONObject("cloudx")
        .optString("bidTelemetryPayload", "")

/**
 * Extracts the optional arbiter bid payload from [ext.cloudx.arbiterBidPayload].
 *
 * Returns null when it is absent, not a string, or blank.
 */
private fun getArbiterBidPayload(obj: JSONObject): String? =
    obj.getJSONObject("ext")
        .getJSONObject("cloudx")
        .optStringValue("arbiterBidPayload")

private fun getCreativeType(obj: JSONObject): CreativeType? =
    obj.optJSONObject("ext")
        ?.optString("crtype")
        ?.takeIf { it.isNotBlank() }
        ?.let(CreativeType::from)

private fun getBidOwner(obj: JSONObject): BidOwner {
    val cloudx = obj.getJSONObject("ext").getJSONObject("cloudx")
    val rawAdapterCode = cloudx.getString("adaptercode")
    val renderProvider = cloudx.optJSONObject("render")
        ?.optString(PROVIDER)
        ?.takeIf { it.isNotBlank() }
    // A render provider of "cloudx" overrides the adapter code, while the raw adaptercode is still
    // kept on the bid.
    val network = if (renderProvider == CLOUDX_PROVIDER) {
        AdNetwork.CloudX
    } else {
        rawAdapterCode.toAdNetwork()
    }
    return BidOwner(
        adNetwork = network,
        rawAdaptercode = rawAdapterCode,
    )
}

/**
 * Extracts adapter-specific data from [ext.cloudx.adapter_extras] as a Bundle.
 *
 * The `payload` entry is left out of the Bundle.
 *
 * @receiver Bid JSON
 * @return Bundle containing adapter-specific metadata
 */
private fun getAdapterExtras(obj: JSONObject): Bundle {
    val cloudxData = obj.getJSONObject("ext").getJSONObject("cloudx")
    val adapterExtras = if (cloudxData.has("adapter_extras")) {
        cloudxData.getJSONObject("adapter_extras")
            .withoutAdapterRenderPayload()
            .toBundle()
    } else {
        null
    }

    return if (adapterExtras != null) adapterExtras else Bundle.EMPTY
}

/** Returns a copy without the `payload` key, leaving the original object untouched. */
private fun JSONObject.withoutAdapterRenderPayload(): JSONObject {
    // Returns the same instance when there is no payload key, so no copy is made in that case.
    if (!has("payload")) return this
    return JSONObject().also { result ->
        keys().forEach { key ->
            if (key != "payload") result.put(key, get(key))
        }
    }
}

private fun getAdMarkup(obj: JSONObject, adNetwork: AdNetwork): String? {
    val adapterPayload = obj.optJSONObject("ext")
        ?.optJSONObject("cloudx")
        ?.optJSONObject("adapter_extras")
        ?.optString("payload")
        ?.ifBlank { null }

    return when {
        // A present adm wins even if blank. A blank adm falls back to the adapter payload and
        // otherwise stays blank (non-null), so the bid is not skipped.
        obj.has("adm") -> {
            val adm = obj.optString("adm")
            when {
                adm.isBlank() -> adapterPayload ?: adm
                else -> adm
            }
        }

        // This branch is reached only when adm is absent, so getString throws and the response
        // fails for a CloudX bid without adm.
        adNetwork == AdNetwork.CloudX -> obj.getString("adm")
        adapterPayload != null -> adapterPayload
        else -> {
            // As a last resort the bid's ext.signaldata serves as markup; a blank or absent value
            // yields null and the bid is skipped.
            obj.optJSONObject("ext")
                ?.optString("signaldata")
                ?.takeIf { it.isNotBlank() }
        }
    }
}

private fun JSONObject.optNullableString(key: String): String? =
    opt(key).takeIf { it != null && it != JSONObject.NULL }?.toString()

private fun JSONObject.optStringValue(key: String): String? =
    (opt(key) as? String)?.takeIf { it.isNotBlank() }

/**
 * AppLovin Waterfall gate: `ext.cloudx.adapter_extras` is mandatory and has
 * string-only `placement_id`, `format`, `cloudx_ad_unit_id`,
 * `configRevision`, and `price_source`; `format` is
 * `banner|mrec|interstitial|rewarded`, and `price_source` is
 * `reporting|manual`. Bid `price` is positive and equals
 * `ext.cloudx.revenue * 1000`. Returns the validated `price`, or null when
 * any check fails.
 */
private fun validateAppLovinWaterfallSelection(obj: JSONObject): BigDecimal? {
    val cloudx = obj.optJSONObject("ext")?.optJSONObject("cloudx") ?: return null
    val extras = cloudx.optJSONObject("adapter_extras") ?: return null
    // associateWith returns from the whole function on the first missing, non-string or blank key,
    // so a single bad field rejects the selection.
    val validated = listOf(
        "placement_id",
        "format",
        "cloudx_ad_unit_id",
        "configRevision",
        "price_source",
    ).associateWith { extras.optStrictNonBlankString(it) ?: return null }
    if (validated.getValue("format") !in APPLOVIN_WATERFALL_FORMATS) return null
    if (
        validated.getValue("price_source") !in APPLOVIN_WATERFALL_PRICE_SOURCES
    ) {
        return null
    }
    val priceMilli = obj.optDecimal("price") ?: return null
    val revenue = cloudx.optDecimal("revenue") ?: return null
    // The price check compares in integer micros so that scale differences do not matter. With
    // revenue 0.0025 per impression and price 2.5 CPM: 2.5 * 1,000,000 = 2,500,000 and 0.0025 *
    // 1,000,000,000 = 2,500,000, so they match. Half-up rounding to whole micros tolerates decimal
    // noise below one micro.
    if (
        priceMilli.signum() <= 0 ||
        revenue.signum() <= 0 ||
        priceMilli.divide(THOUSAND).toDouble().let(::abs) > Double.MAX_VALUE ||
        priceMilli.multiply(CPM_MICROS).setScale(0, RoundingMode.HALF_UP) !=
        revenue.multiply(IMPRESSION_TO_CPM_MICROS).setScale(0, RoundingMode.HALF_UP)
    ) {
        return null
    }
    return priceMilli
}

/** Accepts only present non-blank JSON strings; numbers, booleans, and objects stay absent. */
private fun JSONObject.optStrictNonBlankString(key: String): String? {
    val value = opt(key) as? String ?: return null
    return value.takeIf { it.isNotBlank() }
}

/** Reads a JSON number as a [BigDecimal]; non-numeric values yield null. */
private fun JSONObject.optDecimal(key: String): BigDecimal? {
    val value = opt(key) as? Number ?: return null
    return try {
        // Parsing the number's text instead of converting a Double keeps the exact decimal digits
        // sent, for example 2.5 and not its binary approximation.
        BigDecimal(value.toString())
    } catch (_: NumberFormatException) {
        null
    }
}

private val THOUSAND = BigDecimal("1000")
private val CPM_MICROS = BigDecimal("1000000")
private val IMPRESSION_TO_CPM_MICROS = BigDecimal("1000000000")
private val APPLOVIN_WATERFALL_FORMATS = setOf("banner", "mrec", "interstitial", "rewarded")
private val APPLOVIN_WATERFALL_PRICE_SOURCES = setOf("reporting", "manual")

private fun JSONObject.getPlayerConfig(): PlayerConfig? {
    val playerConfig = optJSONObject("ext")
        ?.optJSONObject("cloudx")
        ?.optJSONObject("render")
        ?.optJSONObject("player_config")
        ?: return null

    return PlayerConfig(
        closeDelay = playerConfig.optDelaySeconds("close"),
        skipDelay = playerConfig.optDelaySeconds("skip"),
        mutedByDefault = playerConfig.optJSONObject("audio")
            ?.let { audio ->
                if (audio.has("muted_by_default")) audio.optBoolean("muted_by_default") else null
            },
        clickableVideo = playerConfig.optBoolean("clickable_video", false),
        ctaText = playerConfig.optJSONObject("cta")
            ?.optString("text")
            ?.ifBlank { null },
        orientation = playerConfig.optString("orientation").ifBlank { null },
        decConfig = playerConfig.optJSONObject("dec")?.toDoubleEndCardConfig(),
        cards = playerConfig.optJSONArray("cards")
            ?.let { cards ->
                (0 until cards.length()).mapNotNull { index ->
                    cards.optJSONObject(index)?.toDoubleEndCardConfig()
                }
            }
            .orEmpty(),
        companionTiming = playerConfig.companionTiming(),
        rewardPolicy = parseRewardPolicy(playerConfig),
    )
}

// `ext.cloudx.render.player_config.companion`: adds optional absolute delays and an optional
// `readiness=creative` switch. Absent or all-inert config yields null.
private fun JSONObject.companionTiming(): CompanionTimingConfig? {
    fun JSONObject.delay(key: String): Duration? {
        if (!has(key)) return null
        // getJSONObject throws when the key holds a non-object value. All require failures here
        // throw and fail the whole response, unlike the lenient player_config fields.
        val scope = getJSONObject(key)
        require(scope.has("delay_seconds")) { "companion.$key requires delay_seconds" }
        val seconds = when (val value = scope.get("delay_seconds")) {
            is Number -> value.toDouble()
            else -> throw IllegalArgumentException("companion.$key.delay_seconds must be numeric")
        }
        // Delays are limited to 0 to 5 seconds; NaN and infinity are rejected.
        require(seconds.isFinite() && seconds in 0.0..5.0) {
            "Invalid companion.$key.delay_seconds"
        }
        return seconds.seconds
    }

    if (!has("companion")) return null
    return getJSONObject("companion").let { companion ->
        val readiness = when {
            // Readiness defaults to document. A non-string value fails the equality checks and
            // throws.
            !companion.has("readiness") -> "document"
            else -> companion.get("readiness")
        }
        require(readiness == "document" || readiness == "creative") {
            "Invalid companion.readiness"
        }
        CompanionTimingConfig(
            closeDelay = companion.delay("close"),
            rewardDelay = companion.delay("reward"),
            requireCreativeReadiness = readiness == "creative",
        )
    }.takeIf { timing ->
        timing.closeDelay != null || timing.rewardDelay != null || timing.requireCreativeReadiness
    }
}

// `player_config.reward`: absent => null. Unknown keys, a non-object value, a contract_version
// other than 1, an unknown event, or an out-of-range duration => Invalid.
internal fun parseRewardPolicy(playerConfig: JSONObject): RewardPolicy? {
    if (!playerConfig.has("reward")) return null
    // A reward key holding JSON null or a non-object yields Invalid, not null.
    val reward = playerConfig.optJSONObject("reward") ?: return RewardPolicy.Invalid
    if (reward.keys().asSequence().any { it !in REWARD_POLICY_KEYS }) return RewardPolicy.Invalid
    val contractVersion = reward.opt("contract_version") as? Number ?: return RewardPolicy.Invalid
    // Comparing as Double accepts both 1 and 1.0.
    if (contractVersion.toDouble() != 1.0) return RewardPolicy.Invalid
    return when (reward.opt("event")) {
        "video_complete" ->
            if (reward.has("duration_seconds")) {
                RewardPolicy.Invalid
            } else {
                RewardPolicy.VideoComplete
            }
        "foreground_duration" -> {
            val duration = reward.opt("duration_seconds") as? Number
                ?: return RewardPolicy.Invalid
            val seconds = duration.toDouble()
            // Only whole seconds from 1 to 3600 are accepted, so 30.5 and 0 are Invalid.
            if (!seconds.isFinite() || seconds !in 1.0..3600.0 || seconds % 1.0 != 0.0) {
                RewardPolicy.Invalid
            } else {
                RewardPolicy.ForegroundDuration(seconds.seconds)
            }
        }
        else -> RewardPolicy.Invalid
    }
}

// The only keys allowed in `player_config.reward`.
private val REWARD_POLICY_KEYS = setOf("contract_version", "event", "duration_seconds")

private fun JSONObject.optDelaySeconds(key: String): Duration {
    val value = optJSONObject(key) ?: return Duration.ZERO
    // optDouble also coerces numeric strings; a missing or unparsable value reads as 0.0, meaning
    // no delay.
    val seconds = value.optDouble("delay_seconds", 0.0)
    if (seconds < 0.0) {
        logger.w("Ignoring negative player_config.$key.delay_seconds: $seconds")
        return Duration.ZERO
    }
    return if (seconds > 0.0) seconds.seconds else Duration.ZERO
}

private fun JSONObject.toDoubleEndCardConfig(): DoubleEndCardConfig =
    DoubleEndCardConfig(
        appIconUrl = cardString("app_icon_url"),
        appName = cardString("app_name"),
        ctaText = cardString("cta_text"),
        clickThrough = cardString("click_through"),
        impLink = cardString("imp_link"),
        clickTracking = cardString("click_tracking"),
        skipEvent = cardString("skip_event"),
        background = optJSONObject("background")?.toEndCardBackground(),
        close = optJSONObject("close")?.toEndCardCloseConfig() ?: EndCardCloseConfig(),
    )

private fun JSONObject.toEndCardBackground(): EndCardBackground? =
    when (opt("type")) {
        "image" -> {
            val url = cardString("url")
            // An image URL must be https with a host, have no user info or whitespace, and stay
            // under 8192 chars. It must already be in ASCII form: a URL with non-ASCII characters
            // differs from its toASCIIString and is rejected. Parse errors count as rejection.
            if (
                url != null &&
                url.length <= 8192 &&
                url.none { it.isWhitespace() } &&
                runCatching {
                    val parsed = URI(url)
                    val host = parsed.host
                    parsed.scheme.equals("https", ignoreCase = true) &&
                        !host.isNullOrBlank() &&
                        parsed.rawUserInfo == null &&
                        parsed.toASCIIString() == url &&
                        (parsed.port == -1 || parsed.port in 1..65535)
                }.getOrDefault(false)
            ) {
                EndCardBackground.Image(url)
            } else {
                null
            }
        }
        "html" -> {
            val html = cardString("html")
            val htmlBytes = html?.toByteArray(Charsets.UTF_8)?.size
            // Both the char count and the UTF-8 byte size must be at most 256 KiB (262,144);
            // multi-byte text can pass the first but fail the second.
            if (html != null && html.length <= 256 * 1024 && htmlBytes != null && htmlBytes <= 256 * 1024) {
                EndCardBackground.Html(html)
            } else {
                null
            }
        }
        else -> null
    }

private fun JSONObject.cardString(key: String): String? =
    (opt(key) as? String)?.takeIf { it.isNotBlank() }

private fun JSONObject.toEndCardCloseConfig(): EndCardCloseConfig {
    // Non-finite, negative or above-Float-range values are treated as absent so the toFloat
    // conversions below stay finite.
    fun number(key: String): Double? =
        (opt(key) as? Number)?.toDouble()?.takeIf { number ->
            number.isFinite() && number >= 0.0 && number <= Float.MAX_VALUE
        }

    val initialDelay = (number("delay_seconds") ?: 0.0)
        .coerceAtMost(5.0)
        .seconds

    return EndCardCloseConfig(
        delay = initialDelay,
        padding = (number("padding") ?: 0.0).toFloat(),
        controlSize = (number("control_size") ?: 50.0)
            .coerceAtLeast(50.0)
            .toFloat(),
        iconSize = (number("icon_size") ?: 0.0).toFloat(),
        horizontalAlignment = cardString("horizontal_alignment")
            ?.takeIf { it in setOf("left", "center", "right") }
            ?: "right",
        verticalAlignment = cardString("vertical_alignment")
            ?.takeIf { it in setOf("top", "center", "bottom") }
            ?: "top",
        foregroundColor = cardString("foreground_color"),
        backgroundColor = cardString("background_color"),
    )
}
