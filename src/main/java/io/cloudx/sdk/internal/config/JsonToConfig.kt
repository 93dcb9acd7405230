/*
 * Turns the configuration JSON text into a Config and returns it as a CXResult, running on the IO
 * context. jsonToConfig reads the top-level fields itself and hands each nested section to a
 * private extension converter. Mediators are parsed first because the same list is passed to the
 * ad unit parser for load plans. A missing or malformed required field throws, and the whole parse
 * becomes a NETWORK_INVALID_RESPONSE failure. Missing optional sections fall back to
 * default-constructed objects or null, and many converters clamp or drop out-of-range numbers.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXReward
import io.cloudx.sdk.internal.remotelog.RemoteLogConfig
import io.cloudx.sdk.internal.telemetry.TelemetryEventsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryLogsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig
import io.cloudx.sdk.internal.toAdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toBundle
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Any Exception thrown while reading fields is caught below, so one bad required field fails the
 * whole config. For example, a body without "accountID" makes getString throw JSONException, and
 * the caller gets a failure instead of a partial Config.
 */
internal suspend fun jsonToConfig(json: String): CXResult<Config> = withIOContext {
    return@withIOContext try {
        // Shadows the String parameter. The JSONObject constructor throws JSONException on text
        // that is not a JSON object, which goes to the generic catch.
        val json = JSONObject(json)
        // Parsed once and used twice: toAdUnits receives the nullable list, and the Config field
        // gets it with orEmpty().
        val mediators = json.parseMediators()

        // Optional URLs use ifBlank { null }, so a missing or empty string becomes null. Optional
        // positive numbers use takeIf { it > 0 }, so 0 or a negative value becomes null. Boolean
        // flags use opt(...) as? Boolean, so only a real JSON boolean counts. A string such as
        // "true" falls back to false, and for inSessionConfigApplyEnabled it falls back to null.
        // showRecoveryTimeoutMs is -1 when absent.
        CXResult.Success(
            Config(
                accountId = json.getString("accountID"),
                accountName = json.getString("accountName"),
                country = json.optString("country"),
                configPayload = json.getString("configPayload"),
                auctionEndpointUrl = json.toAuctionEndpointUrl(),
                arbiterEndpointUrl = json.optString("arbiterEndpointURL").ifBlank { null },
                arbiterTimeoutMs = json.optLong("arbiterTimeoutMs").takeIf { it > 0 },
                neftaInitUrl = json.optString("neftaInitURL").ifBlank { null },
                sdkInitEndpointUrl = json.optString("sdkInitEndpointURL").ifBlank { null },
                sdkBidReqEndpointUrl = json.optString("sdkBidReqEndpointURL").ifBlank { null },
                sdkLoadSuccessEndpointUrl = json.optString("sdkLoadSuccessEndpointURL").ifBlank { null },
                sdkLossEndpointUrl = json.optString("sdkLossEndpointURL").ifBlank { null },
                sdkOrchestrationStartEndpointUrl = json.optString("sdkOrchestrationStartEndpointURL").ifBlank { null },
                sdkMediatorAttemptEndpointUrl = json.optString("sdkMediatorAttemptEndpointURL").ifBlank { null },
                sdkOrchestratorSelectionEndpointUrl = json.optString("sdkOrchestratorSelectionEndpointURL").ifBlank { null },
                sdkImpressionEndpointUrl = json.optString("sdkImpressionEndpointURL").ifBlank { null },
                sdkClickEndpointUrl = json.optString("sdkClickEndpointURL").ifBlank { null },
                sdkRewardEndpointUrl = json.optString("sdkRewardEndpointURL").ifBlank { null },
                sdkAdRevenueEndpointUrl = json.optString("sdkAdRevenueEndpointURL").ifBlank { null },
                sdkGamAuctionResultEndpointUrl = json.optString("sdkGamAuctionResultEndpointURL").ifBlank { null },
                sdkErrorEndpointUrl = json.optString("sdkErrorEndpointURL").ifBlank { null },
                sdkMetricsEndpointUrl = json.optString("sdkMetricsEndpointURL").ifBlank { null },
                sdkCrashEndpointUrl = json.optString("sdkCrashEndpointURL").ifBlank { null },
                sdkLogEndpointUrl = json.optString("sdkLogEndpointURL").ifBlank { null },
                bidders = json.getJSONArray("bidders").toBidders(),
                sdklessBidders = json.optJSONArray("sdklessBidders")
                    .toMediationDebuggerBidders(),
                adUnits = json.getJSONArray("adUnits").toAdUnits(mediators),
                mediators = mediators.orEmpty(),
                metrics = json.optJSONArray("metrics").toMetricsConfig(),
                deviceConfig = json.optJSONObject("deviceConfig").toDeviceConfig(),
                remoteLogConfig = json.optJSONObject("remoteLogConfig").toRemoteLogConfig(),
                telemetryMetricsConfig = json.optJSONObject("telemetryMetricsConfig").toTelemetryMetricsConfig(),
                telemetryEventsConfig = json.optJSONObject("telemetryEventsConfig").toTelemetryEventsConfig(),
                telemetryLogsConfig = json.optJSONObject("telemetryLogsConfig").toTelemetryLogsConfig(),
                adCacheConfig = json.optJSONObject("adCacheConfig").toAdCacheConfig(),
                integrations = json.optJSONObject("integrations").toIntegrations(),
                gdprConsent = json.optJSONObject("gdprConsent").toGdprConsent(),
                tokenPrefetchEnabled = json.opt("tokenPrefetchEnabled") as? Boolean ?: false,
                tokenRefillEnabled = json.opt("tokenRefillEnabled") as? Boolean ?: false,
                inSessionConfigApplyEnabled = json.opt("inSessionConfigApplyEnabled") as? Boolean,
                rewardOnGrantEnabled = json.opt("rewardOnGrantEnabled") as? Boolean ?: false,
                showRecoveryEnabled = json.opt("showRecoveryEnabled") as? Boolean ?: false,
                showRecoveryTimeoutMs = json.optInt("showRecoveryTimeoutMs", -1),
                serverTimeMs = json.optLong("serverTimeMs", 0L).takeIf { it > 0 },
                configRevision = ConfigRevision.fromJson(json.optJSONObject("configRevision")),
            )
        )

    } catch (ce: CancellationException) {

        // Cancellation is rethrown so a cancelled coroutine stays cancelled. Without this clause
        // the generic Exception handler would turn cancellation into a config failure.
        throw ce

    } catch (ex: Exception) {

        // The exception is logged with its stack trace before it is mapped to a result.
        CXLogger.e(
            TAG_PARSE,
            "Failed to parse config JSON",
            ex
        )
        // Every parse error maps to the same error code. The original exception is kept as the
        // cause so the log and the failure can be matched.
        CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(cause = ex)
    }
}

/**
 * Log tag used only by the parse failure message in jsonToConfig.
 */
private const val TAG_PARSE = "jsonToConfig"

/**
 * A missing section gives the default AdCacheConfig. The commit-rate floor is clamped to a
 * percentage, so 150 becomes 100 and -5 becomes 0.
 */
private fun JSONObject?.toAdCacheConfig(): Config.AdCacheConfig {
    if (this == null) return Config.AdCacheConfig()

    return Config.AdCacheConfig(
        enabled = optBoolean("enabled", false),
        preloadEnabled = optBoolean("preloadEnabled", false),
        preloadCommitRateFloorPct = optInt("preloadCommitRateFloorPct", 0).coerceIn(0, 100),
    )
}

/**
 * Applies defaults and handles type cases.
 */
private fun JSONArray.toAdUnits(parsedMediators: List<Config.Mediator>?): Map<String, Config.AdUnit> {

    // Keyed by ad unit id, so a later entry with a duplicate id replaces the earlier one.
    val map = mutableMapOf<String, Config.AdUnit>()

    for (idx in 0..<length()) {

        // getJSONObject throws if an element is not an object, and that fails the whole config,
        // not just this entry.
        val aduJson = getJSONObject(idx)

        // "id", "name" and "type" are required. The other ad unit fields have defaults.
        val id = aduJson.getString("id")
        val name = aduJson.getString("name")
        // Defaults apply only when the key is missing. An explicit 0 or a negative value is passed
        // through as is.
        val bidResponseTimeoutMs = aduJson.optInt("bidResponseTimeoutMs", 10000)
        val adLoadTimeoutMs = aduJson.optInt("adLoadTimeoutMs", 10000)
        // Zero stands for "unset", and negatives are folded into it. For example, -50 becomes 0
        // and 2000 stays 2000. The same pattern is used for showStallTimeoutMs, cacheTtlMs and
        // maxConcurrentLoads.
        val adLoadFallbackTimeoutMs = aduJson.optInt("adLoadFallbackTimeoutMs", 0).takeIf { it > 0 } ?: 0
        val bidRequestMaxRetries = aduJson.optInt("bidRequestMaxRetries", 1)
        val showTimeoutMs = aduJson.optInt("showTimeoutMs", 30000)
        val showStallTimeoutMs = aduJson.optInt("showStallTimeoutMs", 0).takeIf { it > 0 } ?: 0
        val arbiterEnabled = aduJson.optBoolean("arbiterEnabled", false)
        val adCacheEnabled = aduJson.optBoolean("adCacheEnabled", false)
        val cacheTtlMs = aduJson.optInt("cacheTtlMs", 0).takeIf { it > 0 } ?: 0
        val preloadEnabled = aduJson.optBoolean("preloadEnabled", false)
        val maxConcurrentLoads = aduJson.optInt("maxConcurrentLoads", 0).takeIf { it > 0 } ?: 0
        val postBidEnabled = aduJson.optBoolean("postBidEnabled", false)
        val expiredAdReloadEnabled = aduJson.optBoolean("expiredAdReloadEnabled", true)
        // Capped to the range 0..6, so 10 becomes 6 and -1 becomes 0.
        val expiredAdReloadMaxRetries =
            aduJson.optInt("expiredAdReloadMaxRetries", 0)
                .coerceIn(0, 6)
        val foregroundPartnerCheckEnabled = aduJson.optBoolean("foregroundPartnerCheckEnabled", false)
        // Matched case-insensitively below, so "banner" and "BANNER" build the same unit.
        val type = aduJson.getString("type")

        // Each branch calls parseLoadPlan exactly once for this unit. Banner and MREC both read
        // the "bannerRefreshRateMs" and "bannerAutoRefreshDisabled" keys. "NATIVE_REEL" builds the
        // same Native unit as "NATIVE". Only Interstitial, Rewarded and AppOpen receive the show
        // timeouts, postBid, expired-ad reload and foreground partner check values.
        val adUnit = when (type.uppercase()) {

            "BANNER" ->
                Config.AdUnit.AdView.Banner(
                    id = id,
                    name = name,
                    bidResponseTimeoutMillis = bidResponseTimeoutMs,
                    adapterLoadTimeoutMillis = adLoadTimeoutMs,
                    bidRequestMaxRetries = bidRequestMaxRetries,
                    refreshRateMillis = aduJson.optInt("bannerRefreshRateMs", 30000),
                    autoRefreshDisabled = aduJson.optBoolean("bannerAutoRefreshDisabled", false),
                    arbiterEnabled = arbiterEnabled,
                    adCacheEnabled = adCacheEnabled,
                    cacheTtlMs = cacheTtlMs,
                    preloadEnabled = preloadEnabled,
                    maxConcurrentLoads = maxConcurrentLoads,
                    loadPlan = aduJson.parseLoadPlan(id, parsedMediators),
                    adLoadFallbackTimeoutMillis = adLoadFallbackTimeoutMs,
                )

            "MREC" ->
                Config.AdUnit.AdView.MREC(
                    id = id,
                    name = name,
                    bidResponseTimeoutMillis = bidResponseTimeoutMs,
                    adapterLoadTimeoutMillis = adLoadTimeoutMs,
                    bidRequestMaxRetries = bidRequestMaxRetries,
                    refreshRateMillis = aduJson.optInt("bannerRefreshRateMs", 30000),
                    autoRefreshDisabled = aduJson.optBoolean("bannerAutoRefreshDisabled", false),
                    arbiterEnabled = arbiterEnabled,
                    adCacheEnabled = adCacheEnabled,
                    cacheTtlMs = cacheTtlMs,
                    preloadEnabled = preloadEnabled,
                    maxConcurrentLoads = maxConcurrentLoads,
                    loadPlan = aduJson.parseLoadPlan(id, parsedMediators),
                    adLoadFallbackTimeoutMillis = adLoadFallbackTimeoutMs,
                )

            "INTERSTITIAL" ->
                Config.AdUnit.Interstitial(
                    id = id,
                    name = name,
                    bidResponseTimeoutMillis = bidResponseTimeoutMs,
                    adapterLoadTimeoutMillis = adLoadTimeoutMs,
                    bidRequestMaxRetries = bidRequestMaxRetries,
                    showConfirmationTimeoutMillis = showTimeoutMs,
                    arbiterEnabled = arbiterEnabled,
                    adCacheEnabled = adCacheEnabled,
                    cacheTtlMs = cacheTtlMs,
                    preloadEnabled = preloadEnabled,
                    maxConcurrentLoads = maxConcurrentLoads,
                    postBidEnabled = postBidEnabled,
                    loadPlan = aduJson.parseLoadPlan(id, parsedMediators),
                    expiredAdReloadEnabled = expiredAdReloadEnabled,
                    expiredAdReloadMaxRetries = expiredAdReloadMaxRetries,
                    foregroundPartnerCheckEnabled = foregroundPartnerCheckEnabled,
                    adLoadFallbackTimeoutMillis = adLoadFallbackTimeoutMs,
                    showStallTimeoutMillis = showStallTimeoutMs,
                )

            "NATIVE", "NATIVE_REEL" ->
                Config.AdUnit.Native(
                    id = id,
                    name = name,
                    bidResponseTimeoutMillis = bidResponseTimeoutMs,
                    adapterLoadTimeoutMillis = adLoadTimeoutMs,
                    bidRequestMaxRetries = bidRequestMaxRetries,
                    arbiterEnabled = arbiterEnabled,
                    adCacheEnabled = adCacheEnabled,
                    cacheTtlMs = cacheTtlMs,
                    preloadEnabled = preloadEnabled,
                    maxConcurrentLoads = maxConcurrentLoads,
                    loadPlan = aduJson.parseLoadPlan(id, parsedMediators),
                    adLoadFallbackTimeoutMillis = adLoadFallbackTimeoutMs,
                )

            "REWARDED" ->
                Config.AdUnit.Rewarded(
                    id = id,
                    name = name,
                    bidResponseTimeoutMillis = bidResponseTimeoutMs,
                    adapterLoadTimeoutMillis = adLoadTimeoutMs,
                    bidRequestMaxRetries = bidRequestMaxRetries,
                    reward = CXReward(
                        amount = aduJson.optInt("rewardAmount", 0),
                        label = aduJson.optString("rewardCurrency", "")
                    ),
                    showConfirmationTimeoutMillis = showTimeoutMs,
                    arbiterEnabled = arbiterEnabled,
                    adCacheEnabled = adCacheEnabled,
                    cacheTtlMs = cacheTtlMs,
                    preloadEnabled = preloadEnabled,
                    maxConcurrentLoads = maxConcurrentLoads,
                    postBidEnabled = postBidEnabled,
                    loadPlan = aduJson.parseLoadPlan(id, parsedMediators),
                    expiredAdReloadEnabled = expiredAdReloadEnabled,
                    expiredAdReloadMaxRetries = expiredAdReloadMaxRetries,
                    foregroundPartnerCheckEnabled = foregroundPartnerCheckEnabled,
                    adLoadFallbackTimeoutMillis = adLoadFallbackTimeoutMs,
                    showStallTimeoutMillis = showStallTimeoutMs,
                )

            "APP_OPEN" ->
                Config.AdUnit.AppOpen(
                    id = id,
                    name = name,
                    bidResponseTimeoutMillis = bidResponseTimeoutMs,
                    adapterLoadTimeoutMillis = adLoadTimeoutMs,
                    bidRequestMaxRetries = bidRequestMaxRetries,
                    showConfirmationTimeoutMillis = showTimeoutMs,
                    arbiterEnabled = arbiterEnabled,
                    adCacheEnabled = adCacheEnabled,
                    cacheTtlMs = cacheTtlMs,
                    preloadEnabled = preloadEnabled,
                    maxConcurrentLoads = maxConcurrentLoads,
                    postBidEnabled = postBidEnabled,
                    loadPlan = aduJson.parseLoadPlan(id, parsedMediators),
                    expiredAdReloadEnabled = expiredAdReloadEnabled,
                    expiredAdReloadMaxRetries = expiredAdReloadMaxRetries,
                    foregroundPartnerCheckEnabled = foregroundPartnerCheckEnabled,
                    adLoadFallbackTimeoutMillis = adLoadFallbackTimeoutMs,
                    showStallTimeoutMillis = showStallTimeoutMs,
                )

            else -> {
                // An unknown type is logged and skipped instead of failing the parse, so newer
                // types can appear in the JSON without breaking older code.
                CXLogger.w(
                    "JSONArray.toAdUnits()",
                    "unknown ad unit type: " + type,
                )

                null
            }
        }

        // Only recognised types are stored. A skipped entry does not remove an earlier unit with
        // the same id.
        if (adUnit != null) map[id] = adUnit
    }

    // An empty "adUnits" array gives an empty map, not a failure.
    return map
}

/**
 * isNull is true both when the key is absent and when it holds JSON null. In either case this
 * throws and aborts the parse.
 */
private fun JSONObject.toAuctionEndpointUrl(): String = if (isNull("auctionEndpointURL")) {
    throw MissingAuctionEndpointException()
} else {
    // Accepts either a plain string or an object carrying a "default" entry.
    toEndpointUrl("auctionEndpointURL")
}

/**
 * Several entries can map to the same AdNetwork. They are merged into one Bidder, and each field
 * falls back to the value already merged for that network before using the hard-coded default.
 */
private fun JSONArray.toBidders(): Map<AdNetwork, Config.Bidder> {
    val map = mutableMapOf<AdNetwork, Config.Bidder>()
    // Token strategy resolutions are kept apart from the bidders so that an explicit choice from
    // any earlier entry can survive later entries.
    val resolutions = mutableMapOf<AdNetwork, StrategyResolution>()

    for (idx in 0..<length()) {

        val jo = getJSONObject(idx)

        // getString makes "networkName" required. Names that toAdNetwork maps to the same network
        // share one map slot and are merged.
        val network = jo.getString("networkName").toAdNetwork()

        // A missing "initData" becomes an empty object, which the merge below treats as "keep the
        // previous init data".
        val initData = jo.optJSONObject("initData") ?: JSONObject()

        // A value of zero or less becomes null, so the merge falls back to the previous entry or
        // the default. The same applies to bidRequestExtrasTimeoutMs.
        val softInitTimeoutMs = jo.optLong("softInitTimeoutMs", 0).takeIf { it > 0 }
        val bidRequestExtrasTimeoutMs = jo.optLong("bidRequestExtrasTimeoutMs", 0).takeIf { it > 0 }
        // The raw value is compared to exact strings, so any other string, case or type leaves the
        // resolution unchanged.
        val rawTokenStrategy = jo.opt("tokenStrategy")
        val explicitResolution = when (rawTokenStrategy) {
            "onInitStart" -> StrategyResolution.EXPLICIT_ON_INIT_START
            "afterInit" -> StrategyResolution.EXPLICIT_AFTER_INIT
            else -> null
        }
        // AFTER_INIT wins over ON_INIT_START whatever the order. "afterInit" followed by
        // "onInitStart" stays AFTER_INIT, and "onInitStart" followed by "afterInit" becomes
        // AFTER_INIT.
        if (explicitResolution != null) {
            val previousResolution = resolutions[network]
            resolutions[network] = if (previousResolution == StrategyResolution.EXPLICIT_AFTER_INIT) {
                // An earlier explicit AFTER_INIT for the same network is kept.
                previousResolution
            } else {
                explicitResolution
            }
        }
        // Both a missing key and an explicit JSON null count as absent (null). The merge below
        // relies on this to tell "absent" apart from "present but invalid".
        val rawTokenMaxAgeMs = jo.opt("tokenMaxAgeMs").takeUnless { it == null || it == JSONObject.NULL }
        // Only a positive number is accepted. "abc", 0 and -1 all become null here.
        val explicitTokenMaxAgeMs = (rawTokenMaxAgeMs as? Number)
            ?.toLong()
            ?.takeIf { it > 0 }
        // Null when absent or not a JSON boolean, which the merge treats as true.
        val connectorRevenueEnabled = jo.opt("connectorRevenueEnabled") as? Boolean

        // The previous merged value for this network, or null for its first entry.
        val previous = map[network]
        // Merge example: if entry A sets softInitTimeoutMs 3000 and entry B omits it, the result
        // keeps 3000. If neither sets it, the result is 5000. connectorRevenueEnabled is ANDed
        // across entries, so once one entry says false, later true values keep it false. Non-empty
        // initData from a later entry replaces the earlier data entirely.
        map[network] = Config.Bidder(
            initData = if (initData.length() == 0 && previous != null) previous.initData else initData.toBundle(),
            softInitTimeoutMs = softInitTimeoutMs ?: previous?.softInitTimeoutMs ?: 5_000L,
            bidRequestExtrasTimeoutMs = bidRequestExtrasTimeoutMs ?: previous?.bidRequestExtrasTimeoutMs ?: 1_000L,
            tokenStrategy = resolutions[network]?.strategy ?: DEFAULT_TOKEN_STRATEGY,
            // A present but invalid tokenMaxAgeMs falls back to the default, not to the previous value.
            tokenMaxAgeMs = explicitTokenMaxAgeMs
                ?: previous?.tokenMaxAgeMs?.takeIf { rawTokenMaxAgeMs == null }
                ?: 300_000L,
            connectorRevenueEnabled = (connectorRevenueEnabled ?: true) &&
                (previous?.connectorRevenueEnabled ?: true),
        )
    }

    // An empty "bidders" array gives an empty map.
    return map
}

/**
 * optBoolean lets org.json coerce the string forms "true" and "false". The three opt(...) as?
 * Boolean fields accept only real booleans, and testDevice stays null when it is absent or not a
 * boolean.
 */
private fun JSONObject?.toDeviceConfig(): Config.DeviceConfig {
    if (this == null) return Config.DeviceConfig()

    return Config.DeviceConfig(
        test = optInt("test", 0),
        debug = optBoolean("debug", false),
        cachedInitEnabled = optBoolean("cachedInitEnabled", true),
        optimisticLoadingEnabled = optBoolean("optimisticLoadingEnabled", false),
        maxConcurrentLoadsPerAdUnit = optInt("maxConcurrentLoadsPerAdUnit", 0).takeIf { it > 0 } ?: 0,
        omidInlineVideoEnabled = opt("omidInlineVideoEnabled") as? Boolean ?: false,
        inlineVideoMuteEnabled = opt("inlineVideoMuteEnabled") as? Boolean ?: true,
        testDevice = opt("testDevice") as? Boolean,
    )
}

/**
 * Extracts an endpoint URL from [field]. Returns the "default" value if 'field' is object,
 * field's value if it's String, otherwise throw [JSONException].
 */
fun JSONObject.toEndpointUrl(field: String): String {

    // get throws JSONException when the field is missing, so a required endpoint cannot be
    // silently skipped.
    val v = get(field)

    // {"default": "x"} yields "x", and any other keys in the object are ignored. An object without
    // "default" makes getString throw.
    return when (v) {

        is String -> v

        is JSONObject -> v.getString("default")

        else -> throw JSONException("Field '$field' must be either a String or JSONObject, but was ${v::class.java.simpleName}")
    }
}

/**
 * Returns null when the section is missing, when "tcStringHash" is not a non-blank string, or when
 * "networks" is not an object. Network entries whose value is not a boolean are skipped. If two
 * keys map to the same AdNetwork, the later put wins.
 */
private fun JSONObject?.toGdprConsent(): Config.GdprConsent? {
    if (this == null) return null
    val tcStringHash = (opt("tcStringHash") as? String)
        ?.ifBlank { null }
        ?: return null
    val networks = optJSONObject("networks") ?: return null
    val networkDecisions = buildMap {
        val keys = networks.keys()
        while (keys.hasNext()) {
            val networkKey = keys.next()
            val decision = networks.opt(networkKey) as? Boolean ?: continue
            put(networkKey.toAdNetwork(), decision)
        }
    }
    return Config.GdprConsent(
        tcStringHash = tcStringHash,
        networks = networkDecisions,
    )
}

/**
 * Keeps only keys whose value is a JSON object and stores each one as its serialized JSON text.
 * Scalar or array values are dropped.
 */
fun JSONObject?.toIntegrations(): Map<String, String> =
    if (this == null) {
        emptyMap()
    } else {
        mutableMapOf<String, String>().apply {
            val keys = keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val partnerConfig = optJSONObject(key) ?: continue
                put(key, partnerConfig.toString())
            }
        }
    }

/**
 * A missing array gives an empty list. Entries are skipped when they are not objects, lack either
 * string field, or have a blank one. distinctBy keeps the first entry for each bidderCode.
 */
private fun JSONArray?.toMediationDebuggerBidders(): List<Config.MediationDebuggerBidder> =
    this
        ?.let { array ->
            buildList {
                for (index in 0 until array.length()) {
                    val entry = array.optJSONObject(index) ?: continue
                    val bidderCode = entry.opt("bidderCode") as? String ?: continue
                    val displayName = entry.opt("displayName") as? String ?: continue
                    if (bidderCode.isBlank() || displayName.isBlank()) continue
                    add(
                        Config.MediationDebuggerBidder(
                            bidderCode = bidderCode,
                            displayName = displayName,
                        )
                    )
                }
            }
        }
        .orEmpty()
        .distinctBy { it.bidderCode }

/**
 * Only the first array element is read, and any further elements are ignored. A missing array
 * gives the default MetricsConfig.
 */
private fun JSONArray?.toMetricsConfig(): Config.MetricsConfig {
    if (this == null) return Config.MetricsConfig()

    // Null when the array is empty or its first element is not an object, in which case the
    // defaults 60 seconds, 300 entries and sample rate 1.0 apply below.
    val metadata = optJSONObject(0)
    val sdkApiCalls = metadata
        ?.optJSONObject("sdkAPICalls")
    val networkCalls = metadata
        ?.optJSONObject("networkCalls")

    val bidReqEntry = networkCalls
        ?.optJSONObject("bidReq")
    val initSdkReqEntry = networkCalls
        ?.optJSONObject("initSdkReq")
    val adapterInitEntry = networkCalls
        ?.optJSONObject("adapterInit")
    val adapterLoadEntry = networkCalls
        ?.optJSONObject("adapterLoad")
    val adapterErrorEntry = networkCalls
        ?.optJSONObject("adapterError")
    val timeToFirstAdEntry = networkCalls
        ?.optJSONObject("timeToFirstAd")
    val bidTokenEntry = networkCalls
        ?.optJSONObject("bidToken")

    // A flag is null when its entry is missing or has no "enabled" key.
    return Config.MetricsConfig(
        sendIntervalSeconds = metadata?.optLong("sendIntervalSeconds", 60) ?: 60,
        maxQueueSize = metadata?.optInt("maxQueueSize", 300) ?: 300,
        sampleRate = metadata?.optDouble("sampleRate", 1.0) ?: 1.0,
        sdkApiCallsEnabled = sdkApiCalls?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsEnabled = networkCalls?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsBidReqEnabled = bidReqEntry?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsInitSdkReqEnabled = initSdkReqEntry?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsAdapterInitEnabled = adapterInitEntry?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsAdapterLoadEnabled = adapterLoadEntry?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsAdapterErrorEnabled = adapterErrorEntry?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsTimeToFirstAdEnabled = timeToFirstAdEntry?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsBidTokenEnabled = bidTokenEntry?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
    )
}

/**
 * @return [io.cloudx.sdk.internal.remotelog.RemoteLogConfig] or `null` if not configured,
 * or if object is not `{enabled: true}`.
 */
private fun JSONObject?.toRemoteLogConfig(): RemoteLogConfig? {
    // Anything other than an explicit "enabled": true (or a truthy string that optBoolean coerces)
    // disables remote logging altogether.
    if (this == null ||
        optBoolean("enabled", false).not()
    ) return null

    // The level is case-insensitive, and an unrecognised value falls to VERBOSE. For example,
    // "WARNING" gives VERBOSE, not WARN.
    val minLevel = optString("minLevel", "verbose").lowercase()
    val minSeverityLevel = when (minLevel) {
        "debug" -> CloudXLogLevel.DEBUG
        "info" -> CloudXLogLevel.INFO
        "warn" -> CloudXLogLevel.WARN
        "error" -> CloudXLogLevel.ERROR
        else -> CloudXLogLevel.VERBOSE
    }

    // Null when absent or when zero or less. For example, "durationSeconds": 0 gives null rather
    // than 0.
    val durationSeconds = if (has("durationSeconds")) optLong("durationSeconds").takeIf { it > 0L } else null
    val maxEntries = if (has("maxEntries")) optInt("maxEntries").takeIf { it > 0 } else null

    // Blank filter entries are dropped, and a missing "messageFilters" array gives an empty list.
    return RemoteLogConfig(
        minLevel = minSeverityLevel,
        messageFilters = optJSONArray("messageFilters")?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optString(index).ifBlank { null }
            }
        }.orEmpty(),
        durationSeconds = durationSeconds,
        maxEntries = maxEntries,
    )
}

/**
 * A missing section gives the default TelemetryEventsConfig.
 */
private fun JSONObject?.toTelemetryEventsConfig(): TelemetryEventsConfig {
    if (this == null) return TelemetryEventsConfig()

    // Blank names are dropped, and toSet removes duplicates.
    val oncePerAuctionEvents = optJSONArray("oncePerAuctionEvents")
        ?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optString(index).ifBlank { null }
            }.toSet()
        }
        .orEmpty()

    // Floors keep retry settings usable: retries at least 0, base delay at least 0.1 seconds, and
    // store size at least 1024 bytes. The default store size is 5 * 1024 * 1024 = 5242880 bytes.
    return TelemetryEventsConfig(
        maxRetries = optInt("maxRetries", 3).coerceAtLeast(0),
        retryBaseDelaySeconds = optDouble("retryBaseDelaySeconds", 1.0).coerceAtLeast(0.1),
        maxPendingStoreSizeBytes = optLong("maxPendingStoreSizeBytes", 5 * 1024 * 1024).coerceAtLeast(1024),
        oncePerAuctionEvents = oncePerAuctionEvents,
    )
}

/**
 * A missing section gives defaults. Both values are floored at 1, so a 0 or negative buffer size
 * or flush interval becomes 1.
 */
private fun JSONObject?.toTelemetryLogsConfig(): TelemetryLogsConfig {
    if (this == null) return TelemetryLogsConfig()

    return TelemetryLogsConfig(
        maxBufferSize = optInt("maxBufferSize", 300).coerceAtLeast(1),
        flushIntervalSeconds = optLong("flushIntervalSeconds", 10).coerceAtLeast(1),
    )
}

/**
 * Per-metric entries that are not objects are skipped. Each sample rate is clamped into 0.0..1.0,
 * so 1.5 becomes 1.0 and -0.2 becomes 0.0.
 */
private fun JSONObject?.toTelemetryMetricsConfig(): TelemetryMetricsConfig {
    if (this == null) return TelemetryMetricsConfig()

    val metrics = mutableMapOf<String, TelemetryMetricConfig>().apply {
        val metricsObject = optJSONObject("metrics")
        if (metricsObject != null) {
            val metricNames = metricsObject.keys()
            while (metricNames.hasNext()) {
                val metricName = metricNames.next()
                val metricConfig = metricsObject.optJSONObject(metricName) ?: continue
                put(
                    metricName,
                    TelemetryMetricConfig(
                        sampleRate = metricConfig.optDouble("sampleRate", 1.0).coerceIn(0.0, 1.0),
                    ),
                )
            }
        }
    }

    // The global sample rate gets the same 0..1 clamp, and the interval and queue size are floored
    // at 1.
    return TelemetryMetricsConfig(
        sendIntervalSeconds = optLong("sendIntervalSeconds", 60).coerceAtLeast(1),
        maxQueueSize = optInt("maxQueueSize", 300).coerceAtLeast(1),
        sampleRate = optDouble("sampleRate", 1.0).coerceIn(0.0, 1.0),
        metrics = metrics,
    )
}
