package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork

/**
 * Builds a [BidderHotView] snapshot of this bidder's settings.
 */
internal fun Config.Bidder.hotView(): BidderHotView = BidderHotView(
    softInitTimeoutMs = softInitTimeoutMs,
    bidRequestExtrasTimeoutMs = bidRequestExtrasTimeoutMs,
    tokenStrategy = tokenStrategy,
    tokenMaxAgeMs = tokenMaxAgeMs,
    connectorRevenueEnabled = connectorRevenueEnabled,
)

/**
 * Single source of truth for `Config` field classification.
 *
 * Two pieces:
 * 1. The **coverage map**: every field explicitly tagged LIVE or COLD.
 * 2. The **cold-pin** ([pinCold]): reconcile a candidate `Config` with the current one before storing:
 * cold fields keep their current value; live fields take the candidate.
 */
internal object ConfigFieldPolicy {

    // region Coverage map

    /**
     * LIVE leaf fields, path → value selector.
     *
     * `bidders` and `deviceConfig` are compared through views that leave out their cold parts
     * (bidder hot views, and `deviceConfig` with test / debug / testDevice reset).
     */
    val LIVE: Map<String, (Config) -> Any?> = mapOf(
        "sdklessBidders" to Config::sdklessBidders,

        "accountName" to Config::accountName,
        "country" to Config::country,
        "configPayload" to Config::configPayload,

        "auctionEndpointUrl" to Config::auctionEndpointUrl,
        "arbiterEndpointUrl" to Config::arbiterEndpointUrl,
        "arbiterTimeoutMs" to Config::arbiterTimeoutMs,

        "neftaInitUrl" to Config::neftaInitUrl,
        "sdkInitEndpointUrl" to Config::sdkInitEndpointUrl,
        "sdkBidReqEndpointUrl" to Config::sdkBidReqEndpointUrl,
        "sdkLoadSuccessEndpointUrl" to Config::sdkLoadSuccessEndpointUrl,
        "sdkLossEndpointUrl" to Config::sdkLossEndpointUrl,
        "sdkOrchestrationStartEndpointUrl" to Config::sdkOrchestrationStartEndpointUrl,
        "sdkMediatorAttemptEndpointUrl" to Config::sdkMediatorAttemptEndpointUrl,
        "sdkOrchestratorSelectionEndpointUrl" to Config::sdkOrchestratorSelectionEndpointUrl,
        "sdkImpressionEndpointUrl" to Config::sdkImpressionEndpointUrl,
        "sdkClickEndpointUrl" to Config::sdkClickEndpointUrl,
        "sdkRewardEndpointUrl" to Config::sdkRewardEndpointUrl,
        "sdkAdRevenueEndpointUrl" to Config::sdkAdRevenueEndpointUrl,
        "sdkGamAuctionResultEndpointUrl" to Config::sdkGamAuctionResultEndpointUrl,
        "sdkErrorEndpointUrl" to Config::sdkErrorEndpointUrl,
        "sdkMetricsEndpointUrl" to Config::sdkMetricsEndpointUrl,
        "sdkCrashEndpointUrl" to Config::sdkCrashEndpointUrl,
        "sdkLogEndpointUrl" to Config::sdkLogEndpointUrl,

        "bidders" to { c -> c.bidders.mapValues { (_, b) -> b.hotView() } },
        "adUnits" to Config::adUnits,
        "metrics" to Config::metrics,
        "deviceConfig" to { c -> c.deviceConfig.copy(test = 0, debug = false, testDevice = null) },

        "remoteLogConfig" to Config::remoteLogConfig,
        "telemetryMetricsConfig" to Config::telemetryMetricsConfig,
        "telemetryEventsConfig" to Config::telemetryEventsConfig,
        "telemetryLogsConfig" to Config::telemetryLogsConfig,

        "adCacheConfig" to Config::adCacheConfig,
        "integrations" to Config::integrations,

        "tokenPrefetchEnabled" to Config::tokenPrefetchEnabled,
        "tokenRefillEnabled" to Config::tokenRefillEnabled,
        "showRecoveryEnabled" to Config::showRecoveryEnabled,
        "showRecoveryTimeoutMs" to Config::showRecoveryTimeoutMs,

        "inSessionConfigApplyEnabled" to Config::inSessionConfigApplyEnabled,

        // Metadata fields, listed in METADATA and left out of the diff.
        "serverTimeMs" to Config::serverTimeMs,
        "rawJson" to Config::rawJson,
        "configRevision" to Config::configRevision,
    )

    /** Metadata fields: present in [LIVE] but excluded from [diff]. */
    val METADATA: Set<String> = setOf("serverTimeMs", "rawJson", "configRevision")

    /** COLD leaf fields: [pinCold] keeps their current value. */
    val COLD: Map<String, (Config) -> Any?> = mapOf(
        "accountId" to Config::accountId,
        "mediators" to Config::mediators,
        "rewardOnGrantEnabled" to Config::rewardOnGrantEnabled,
        "gdprConsent" to Config::gdprConsent,
    )

    /** `Bidder` fields that are cold. */
    val BIDDER_COLD_FIELDS: Set<String> = setOf("initData")

    // endregion

    // region Diff

    /** Symbolic part names for cold fields we can't address by a simple property path. */
    const val BIDDERS_ADDED = "bidders.added"
    /**
     * These names are not keys of COLD; they stand for parts of LIVE fields whose LIVE views strip
     * those parts.
     */
    const val BIDDERS_INIT_DATA = "bidders.initData"
    const val DEVICE_CONFIG_TEST = "deviceConfig.test"
    const val DEVICE_CONFIG_DEBUG = "deviceConfig.debug"
    const val DEVICE_CONFIG_TEST_DEVICE = "deviceConfig.testDevice"

    /**
     * pinCold keeps each of these parts from current: bidder initData and the three deviceConfig
     * fields are copied over, and a newly added bidder keeps current or first-seen initData when
     * one exists.
     */
    val COLD_PARTS: Set<String> = setOf(
        BIDDERS_ADDED,
        BIDDERS_INIT_DATA,
        DEVICE_CONFIG_TEST,
        DEVICE_CONFIG_DEBUG,
        DEVICE_CONFIG_TEST_DEVICE,
    )

    /**
     * Listed in IGNORED; nothing in diff or pinCold reads it, so this path is neither reported nor
     * pinned here.
     */
    const val AD_UNITS_CACHE_TTL_MS = "adUnits.cacheTtlMs"

    /** Leaf paths classified neither LIVE nor COLD. */
    val IGNORED: Set<String> = setOf(AD_UNITS_CACHE_TTL_MS)

    /**
     * Diff two configs over their leaves using [ConfigEquality].
     * - [ConfigDiff.liveLeaves] from [LIVE], without [METADATA].
     * - [ConfigDiff.coldParts] from [COLD], PLUS added bidders, changed bidder `initData`
     * and `deviceConfig.test`/`.debug`/`.testDevice` changes.
     * Both lists are sorted.
     */
    fun diff(old: Config, new: Config): ConfigDiff {
        // METADATA keys are dropped first so serverTimeMs, rawJson and configRevision, which
        // change on every fetch, never count as a live change.
        val liveLeaves = LIVE
            .filterKeys { it !in METADATA }
            .filter { (_, get) -> !ConfigEquality.deepEquals(get(old), get(new)) }
            .keys.sorted()

        // Collected in map order and sorted at the end, so callers can compare diffs without
        // depending on iteration order.
        val coldParts = mutableListOf<String>()
        COLD.forEach { (path, get) ->
            if (!ConfigEquality.deepEquals(get(old), get(new))) coldParts.add(path)
        }
        // A bidder network present only in the new config is a cold change.
        if ((new.bidders.keys - old.bidders.keys).isNotEmpty()) coldParts.add(BIDDERS_ADDED)
        // A changed initData on a bidder present in both configs is a cold change.
        for ((net, oldBidder) in old.bidders) {
            // Bidders removed in the new config are skipped; removal alone adds no cold part, and
            // additions are caught by BIDDERS_ADDED above.
            val newBidder = new.bidders[net] ?: continue
            if (!ConfigEquality.deepEquals(oldBidder.initData, newBidder.initData)) {
                // One differing bidder is enough to record the part, so the loop stops early and
                // the entry appears at most once.
                coldParts.add(BIDDERS_INIT_DATA); break
            }
        }
        // These three deviceConfig fields are reset in the LIVE view, so a change to them is
        // reported here as cold and never as a live "deviceConfig" change.
        if (old.deviceConfig.test != new.deviceConfig.test) coldParts.add(DEVICE_CONFIG_TEST)
        if (old.deviceConfig.debug != new.deviceConfig.debug) coldParts.add(DEVICE_CONFIG_DEBUG)
        if (old.deviceConfig.testDevice != new.deviceConfig.testDevice) coldParts.add(DEVICE_CONFIG_TEST_DEVICE)

        // Example: if only accountId and one bidder's initData changed, coldParts is ["accountId",
        // "bidders.initData"] and liveLeaves is empty.
        return ConfigDiff(liveLeaves, coldParts.sorted())
    }

    // endregion

    // region Cold-pin

    /**
     * Reconcile the freshly parsed [candidate] with the accepted [current]. Cold [Config] fields keep their current
     * value; live fields flow from [candidate].
     *
     * Each bidder's `initData` is taken from the current bidder, or from [firstSeenInitData] when the current
     * config has none for that network.
     */
    fun pinCold(
        current: Config,
        candidate: Config,
        firstSeenInitData: Map<AdNetwork, Bundle> = emptyMap(),
    ): Config {
        // Starts from the candidate so every live field and any field added to Config later flows
        // through unchanged; only the fields named below are overwritten with current values.
        return candidate.copy(
            // COLD fields keep the current session value.
            accountId = current.accountId,
            mediators = current.mediators,
            deviceConfig = candidate.deviceConfig.copy(
                test = current.deviceConfig.test,
                debug = current.deviceConfig.debug,
                testDevice = current.deviceConfig.testDevice,
            ),
            bidders = candidate.bidders.mapValues { (net, option) ->
                val liveBidder = current.bidders[net]
                // The current bidder's initData wins over firstSeenInitData; a network absent from
                // current falls back to the map, and if neither has a value the candidate's own
                // initData is kept.
                val pinnedInitData = liveBidder?.initData
                    ?: firstSeenInitData[net]
                // Copy only when something was pinned, so a bidder with no current or first-seen
                // initData stays as the candidate sent it.
                if (pinnedInitData != null) option.copy(initData = pinnedInitData) else option
            },
            gdprConsent = current.gdprConsent,
            rewardOnGrantEnabled = current.rewardOnGrantEnabled,
        )
    }

    // endregion
}
