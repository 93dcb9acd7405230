/*
 * Holds the SDK configuration as one immutable Config value. It covers account identity, optional
 * per-event endpoint URLs, bidder and mediator setup, ad units keyed by string, and telemetry,
 * cache and device settings. Ad units form a sealed hierarchy: the fullscreen kinds add show,
 * expiry-reload and stall settings, native adds nothing, and banner and MREC share refresh
 * settings through AdView. Load plans list mediator attempts, which are either group members or
 * one post-bid step behind a shared sealed interface. Top-level defaults and three Config
 * extensions combine an ad unit's flags with config-wide endpoints or device limits to decide
 * whether a feature runs and how many loads may run at once.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.remotelog.RemoteLogConfig
import io.cloudx.sdk.internal.telemetry.TelemetryEventsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryLogsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig

/**
 * Root configuration value; as a data class it can be changed only through copy(). Its generated
 * equals compares Bidder and Mediator entries, which hold android.os.Bundle, and Bundle does not
 * override equals, so two configs built from the same JSON compare unequal unless they share the
 * same Bundle instances. The showRecoveryTimeoutMs default of -1 is the same number as
 * SHOW_RECOVERY_NO_TIME_LIMIT_MS, written as a literal rather than a reference to it. Nullable
 * endpoint URLs stay null when absent, and the isXxxEnabledFor extensions below treat null or
 * blank as not configured.
 */
internal data class Config(
    val accountId: String,
    val accountName: String,
    val country: String = "",
    val configPayload: String,
    val auctionEndpointUrl: String,
    val arbiterEndpointUrl: String? = null,
    val arbiterTimeoutMs: Long? = null,
    val neftaInitUrl: String? = null,
    val sdkInitEndpointUrl: String? = null,
    val sdkBidReqEndpointUrl: String? = null,
    val sdkLoadSuccessEndpointUrl: String? = null,
    val sdkLossEndpointUrl: String? = null,
    val sdkOrchestrationStartEndpointUrl: String? = null,
    val sdkMediatorAttemptEndpointUrl: String? = null,
    val sdkOrchestratorSelectionEndpointUrl: String? = null,
    val sdkImpressionEndpointUrl: String? = null,
    val sdkClickEndpointUrl: String? = null,
    val sdkRewardEndpointUrl: String? = null,
    val sdkAdRevenueEndpointUrl: String? = null,
    val sdkGamAuctionResultEndpointUrl: String? = null,
    val sdkErrorEndpointUrl: String? = null,
    val sdkMetricsEndpointUrl: String? = null,
    val sdkCrashEndpointUrl: String? = null,
    val sdkLogEndpointUrl: String? = null,
    val bidders: Map<AdNetwork, Bidder>,
    val sdklessBidders: List<MediationDebuggerBidder>,
    val adUnits: Map<String, AdUnit>,
    val mediators: List<Mediator> = emptyList(),
    val metrics: MetricsConfig,
    val deviceConfig: DeviceConfig = DeviceConfig(),
    val remoteLogConfig: RemoteLogConfig? = null,
    val telemetryMetricsConfig: TelemetryMetricsConfig = TelemetryMetricsConfig(),
    val telemetryEventsConfig: TelemetryEventsConfig = TelemetryEventsConfig(),
    val telemetryLogsConfig: TelemetryLogsConfig = TelemetryLogsConfig(),
    val adCacheConfig: AdCacheConfig = AdCacheConfig(),
    val integrations: Map<String, String> = emptyMap(),
    val gdprConsent: GdprConsent? = null,
    val tokenPrefetchEnabled: Boolean = false,
    val tokenRefillEnabled: Boolean = false,
    val inSessionConfigApplyEnabled: Boolean? = null,
    val rewardOnGrantEnabled: Boolean = false,
    val showRecoveryEnabled: Boolean = false,
    val showRecoveryTimeoutMs: Int = -1, // -1 = not set
    val serverTimeMs: Long? = null,
    val configRevision: ConfigRevision? = null,
    val rawJson: String? = null,
) {
    // Base for every ad unit kind; each subclass forwards its constructor arguments here by name.
    // It is a plain class, so equality is by identity. postBidEnabled can be set only through
    // Rewarded, AppOpen or Interstitial. Native, Banner and MREC never pass it, so it stays false
    // for them and isPostBidEnabledFor always returns false for those units. A cacheTtlMs or
    // maxConcurrentLoads of 0 is the unset default, and resolveMaxConcurrentLoads falls through on
    // any value of 0 or below.
    sealed class AdUnit(
        val id: String,
        val name: String,

        val bidResponseTimeoutMillis: Int,
        val adapterLoadTimeoutMillis: Int,

        val bidRequestMaxRetries: Int,

        val arbiterEnabled: Boolean = false,
        val adCacheEnabled: Boolean = false,
        val cacheTtlMs: Int = 0,
        val preloadEnabled: Boolean = false,
        val maxConcurrentLoads: Int = 0,
        val postBidEnabled: Boolean = false,
        val loadPlan: LoadPlan? = null,
        val adLoadFallbackTimeoutMillis: Int = 0,
    ) {
        /**
         * Rewarded fullscreen unit; it adds the reward plus the show, expiry-reload and stall
         * fields that AppOpen and Interstitial also declare. The 30_000 confirmation default is a
         * literal, so changing DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS does not change it.
         * expiredAdReloadEnabled defaults to true while expiredAdReloadMaxRetries defaults to 0.
         */
        class Rewarded(
            id: String,
            name: String,
            bidResponseTimeoutMillis: Int,
            adapterLoadTimeoutMillis: Int,
            bidRequestMaxRetries: Int,

            val reward: CloudXReward,
            val showConfirmationTimeoutMillis: Int = 30_000,

            arbiterEnabled: Boolean = false,
            adCacheEnabled: Boolean = false,
            cacheTtlMs: Int = 0,
            preloadEnabled: Boolean = false,
            maxConcurrentLoads: Int = 0,
            postBidEnabled: Boolean = false,
            loadPlan: LoadPlan? = null,
            val expiredAdReloadEnabled: Boolean = true,
            val expiredAdReloadMaxRetries: Int = 0,
            val foregroundPartnerCheckEnabled: Boolean = false,
            adLoadFallbackTimeoutMillis: Int = 0,
            val showStallTimeoutMillis: Int = 0,
        ) : AdUnit(
            id = id,
            name = name,
            bidResponseTimeoutMillis = bidResponseTimeoutMillis,
            adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
            bidRequestMaxRetries = bidRequestMaxRetries,
            arbiterEnabled = arbiterEnabled,
            adCacheEnabled = adCacheEnabled,
            cacheTtlMs = cacheTtlMs,
            preloadEnabled = preloadEnabled,
            maxConcurrentLoads = maxConcurrentLoads,
            postBidEnabled = postBidEnabled,
            loadPlan = loadPlan,
            adLoadFallbackTimeoutMillis = adLoadFallbackTimeoutMillis,
        )

        /**
         * App-open fullscreen unit with the same fields and defaults as Rewarded except the
         * reward. A parameter added to one fullscreen kind has to be added and forwarded in each
         * of the three separately, because none of them shares a fullscreen base class.
         */
        class AppOpen(
            id: String,
            name: String,
            bidResponseTimeoutMillis: Int,
            adapterLoadTimeoutMillis: Int,
            bidRequestMaxRetries: Int,

            val showConfirmationTimeoutMillis: Int = 30_000,

            arbiterEnabled: Boolean = false,
            adCacheEnabled: Boolean = false,
            cacheTtlMs: Int = 0,
            preloadEnabled: Boolean = false,
            maxConcurrentLoads: Int = 0,
            postBidEnabled: Boolean = false,
            loadPlan: LoadPlan? = null,
            val expiredAdReloadEnabled: Boolean = true,
            val expiredAdReloadMaxRetries: Int = 0,
            val foregroundPartnerCheckEnabled: Boolean = false,
            adLoadFallbackTimeoutMillis: Int = 0,
            val showStallTimeoutMillis: Int = 0,
        ) : AdUnit(
            id = id,
            name = name,
            bidResponseTimeoutMillis = bidResponseTimeoutMillis,
            adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
            bidRequestMaxRetries = bidRequestMaxRetries,
            arbiterEnabled = arbiterEnabled,
            adCacheEnabled = adCacheEnabled,
            cacheTtlMs = cacheTtlMs,
            preloadEnabled = preloadEnabled,
            maxConcurrentLoads = maxConcurrentLoads,
            postBidEnabled = postBidEnabled,
            loadPlan = loadPlan,
            adLoadFallbackTimeoutMillis = adLoadFallbackTimeoutMillis,
        )

        /**
         * Interstitial unit whose parameter list matches AppOpen field for field, so code cannot
         * tell the two apart by their properties, only by their type.
         */
        class Interstitial(
            id: String,
            name: String,
            bidResponseTimeoutMillis: Int,
            adapterLoadTimeoutMillis: Int,
            bidRequestMaxRetries: Int,

            val showConfirmationTimeoutMillis: Int = 30_000,

            arbiterEnabled: Boolean = false,
            adCacheEnabled: Boolean = false,
            cacheTtlMs: Int = 0,
            preloadEnabled: Boolean = false,
            maxConcurrentLoads: Int = 0,
            postBidEnabled: Boolean = false,
            loadPlan: LoadPlan? = null,
            val expiredAdReloadEnabled: Boolean = true,
            val expiredAdReloadMaxRetries: Int = 0,
            val foregroundPartnerCheckEnabled: Boolean = false,
            adLoadFallbackTimeoutMillis: Int = 0,
            val showStallTimeoutMillis: Int = 0,
        ) : AdUnit(
            id = id,
            name = name,
            bidResponseTimeoutMillis = bidResponseTimeoutMillis,
            adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
            bidRequestMaxRetries = bidRequestMaxRetries,
            arbiterEnabled = arbiterEnabled,
            adCacheEnabled = adCacheEnabled,
            cacheTtlMs = cacheTtlMs,
            preloadEnabled = preloadEnabled,
            maxConcurrentLoads = maxConcurrentLoads,
            postBidEnabled = postBidEnabled,
            loadPlan = loadPlan,
            adLoadFallbackTimeoutMillis = adLoadFallbackTimeoutMillis,
        )

        /**
         * Native unit with only the base settings. It has no show-confirmation, stall or
         * expiry-reload fields, and it has no postBidEnabled parameter.
         */
        class Native(
            id: String,
            name: String,
            bidResponseTimeoutMillis: Int,
            adapterLoadTimeoutMillis: Int,
            bidRequestMaxRetries: Int,

            arbiterEnabled: Boolean = false,
            adCacheEnabled: Boolean = false,
            cacheTtlMs: Int = 0,
            preloadEnabled: Boolean = false,
            maxConcurrentLoads: Int = 0,
            loadPlan: LoadPlan? = null,
            adLoadFallbackTimeoutMillis: Int = 0,
        ) : AdUnit(
            id = id,
            name = name,
            bidResponseTimeoutMillis = bidResponseTimeoutMillis,
            adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
            bidRequestMaxRetries = bidRequestMaxRetries,
            arbiterEnabled = arbiterEnabled,
            adCacheEnabled = adCacheEnabled,
            cacheTtlMs = cacheTtlMs,
            preloadEnabled = preloadEnabled,
            maxConcurrentLoads = maxConcurrentLoads,
            loadPlan = loadPlan,
            adLoadFallbackTimeoutMillis = adLoadFallbackTimeoutMillis,
        )

        /**
         * Shared base for inline view units; refreshRateMillis is required and has no default.
         * arbiterEnabled has no default at this level, but Banner and MREC both supply false, so
         * callers of those two may still omit it. Like Native, neither subclass can enable
         * post-bid.
         */
        sealed class AdView(
            id: String,
            name: String,
            bidResponseTimeoutMillis: Int,
            adapterLoadTimeoutMillis: Int,
            bidRequestMaxRetries: Int,

            val refreshRateMillis: Int,
            val autoRefreshDisabled: Boolean,

            arbiterEnabled: Boolean,
            adCacheEnabled: Boolean = false,
            cacheTtlMs: Int = 0,
            preloadEnabled: Boolean = false,
            maxConcurrentLoads: Int = 0,
            loadPlan: LoadPlan? = null,
            adLoadFallbackTimeoutMillis: Int = 0,
        ) : AdUnit(
            id = id,
            name = name,
            bidResponseTimeoutMillis = bidResponseTimeoutMillis,
            adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
            bidRequestMaxRetries = bidRequestMaxRetries,
            arbiterEnabled = arbiterEnabled,
            adCacheEnabled = adCacheEnabled,
            cacheTtlMs = cacheTtlMs,
            preloadEnabled = preloadEnabled,
            maxConcurrentLoads = maxConcurrentLoads,
            loadPlan = loadPlan,
            adLoadFallbackTimeoutMillis = adLoadFallbackTimeoutMillis,
        ) {
            // Banner unit; the only required additions over the base are the refresh interval and
            // the option to turn auto-refresh off.
            class Banner(
                id: String,
                name: String,
                bidResponseTimeoutMillis: Int,
                adapterLoadTimeoutMillis: Int,
                bidRequestMaxRetries: Int,

                refreshRateMillis: Int,
                autoRefreshDisabled: Boolean = false,

                arbiterEnabled: Boolean = false,
                adCacheEnabled: Boolean = false,
                cacheTtlMs: Int = 0,
                preloadEnabled: Boolean = false,
                maxConcurrentLoads: Int = 0,
                loadPlan: LoadPlan? = null,
                adLoadFallbackTimeoutMillis: Int = 0,
            ) : AdView(
                id = id,
                name = name,
                bidResponseTimeoutMillis = bidResponseTimeoutMillis,
                adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
                bidRequestMaxRetries = bidRequestMaxRetries,
                refreshRateMillis = refreshRateMillis,
                autoRefreshDisabled = autoRefreshDisabled,
                arbiterEnabled = arbiterEnabled,
                adCacheEnabled = adCacheEnabled,
                cacheTtlMs = cacheTtlMs,
                preloadEnabled = preloadEnabled,
                maxConcurrentLoads = maxConcurrentLoads,
                loadPlan = loadPlan,
                adLoadFallbackTimeoutMillis = adLoadFallbackTimeoutMillis,
            )

            // MREC unit, identical in fields and defaults to Banner, so the two differ only by
            // type.
            class MREC(
                id: String,
                name: String,
                bidResponseTimeoutMillis: Int,
                adapterLoadTimeoutMillis: Int,
                bidRequestMaxRetries: Int,

                refreshRateMillis: Int,
                autoRefreshDisabled: Boolean = false,

                arbiterEnabled: Boolean = false,
                adCacheEnabled: Boolean = false,
                cacheTtlMs: Int = 0,
                preloadEnabled: Boolean = false,
                maxConcurrentLoads: Int = 0,
                loadPlan: LoadPlan? = null,
                adLoadFallbackTimeoutMillis: Int = 0,
            ) : AdView(
                id = id,
                name = name,
                bidResponseTimeoutMillis = bidResponseTimeoutMillis,
                adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
                bidRequestMaxRetries = bidRequestMaxRetries,
                refreshRateMillis = refreshRateMillis,
                autoRefreshDisabled = autoRefreshDisabled,
                arbiterEnabled = arbiterEnabled,
                adCacheEnabled = adCacheEnabled,
                cacheTtlMs = cacheTtlMs,
                preloadEnabled = preloadEnabled,
                maxConcurrentLoads = maxConcurrentLoads,
                loadPlan = loadPlan,
                adLoadFallbackTimeoutMillis = adLoadFallbackTimeoutMillis,
            )
        }
    }

    // Metrics settings; a sendIntervalSeconds of 60 and a sampleRate of 1.0 are the defaults. The
    // per-call-type switches are nullable, so null keeps an absent value distinct from an explicit
    // false.
    data class MetricsConfig(
        val sendIntervalSeconds: Long = 60,
        val maxQueueSize: Int = 300,
        val sampleRate: Double = 1.0,
        val sdkApiCallsEnabled: Boolean? = null,
        val networkCallsEnabled: Boolean? = null,
        val networkCallsBidReqEnabled: Boolean? = null,
        val networkCallsInitSdkReqEnabled: Boolean? = null,
        val networkCallsAdapterInitEnabled: Boolean? = null,
        val networkCallsAdapterLoadEnabled: Boolean? = null,
        val networkCallsAdapterErrorEnabled: Boolean? = null,
        val networkCallsTimeToFirstAdEnabled: Boolean? = null,
        val networkCallsBidTokenEnabled: Boolean? = null,
    )

    // Config-wide cache settings, kept separate from each ad unit's own adCacheEnabled and
    // preloadEnabled flags. preloadCommitRateFloorPct reads as a percentage by its name and
    // defaults to 0.
    data class AdCacheConfig(
        val enabled: Boolean = false,
        val preloadEnabled: Boolean = false,
        val preloadCommitRateFloorPct: Int = 0,
    )

    // Per-network bidder settings, held in Config.bidders keyed by AdNetwork, so each network has
    // at most one entry. initData is a mutable Bundle shared by reference, and data-class equality
    // compares it by identity. Both timeouts are required here.
    // DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS and DEFAULT_TOKEN_MAX_AGE_MS exist as fallbacks for
    // the code that builds this type.
    data class Bidder(
        val initData: Bundle,
        val softInitTimeoutMs: Long,
        val bidRequestExtrasTimeoutMs: Long,
        val tokenStrategy: TokenStrategy,
        val tokenMaxAgeMs: Long,
        val connectorRevenueEnabled: Boolean = true,
    )

    // Mediator setup entry; hardInitTimeoutMs stays null when no timeout is given. As with Bidder,
    // initData is compared by identity.
    data class Mediator(
        val mediatorName: String,
        val initData: Bundle,
        val hardInitTimeoutMs: Long? = null,
    )

    // Display pair for a bidder listed without its own SDK.
    data class MediationDebuggerBidder(
        val bidderCode: String,
        val displayName: String,
    )

    // Ordered load groups plus an optional single post-bid attempt. Whether post-bid may run is
    // still gated by isPostBidEnabledFor, which checks the unit flag and the ad revenue endpoint.
    data class LoadPlan(
        val groups: List<LoadGroup>,
        val postBid: PostBid? = null,
    )

    // One group of mediator attempts within a load plan.
    data class LoadGroup(
        val mediators: List<LoadGroupMediator>,
    )

    // Common shape of a mediator attempt. Because the interface is sealed, LoadGroupMediator and
    // PostBid are its only implementations, so a when over the two is exhaustive and adding a
    // third kind makes such whens fail to compile.
    sealed interface MediatorAttempt {
        val mediatorName: String
        val mediatorDisplayName: String
        val mediatorExtras: Bundle
        // Null means the attempt carries no timeout of its own.
        val timeoutMs: Long?
        val telemetryPayload: String
    }

    // Attempt inside a load group; telemetryPayload defaults to an empty string when none is
    // supplied.
    data class LoadGroupMediator(
        override val mediatorName: String,
        override val mediatorDisplayName: String,
        override val mediatorExtras: Bundle,
        override val timeoutMs: Long? = null,
        override val telemetryPayload: String = "",
    ) : MediatorAttempt

    // Post-bid attempt with the same fields and defaults as LoadGroupMediator.
    data class PostBid(
        override val mediatorName: String,
        override val mediatorDisplayName: String,
        override val mediatorExtras: Bundle,
        override val timeoutMs: Long? = null,
        override val telemetryPayload: String = "",
    ) : MediatorAttempt

    // Device-level settings. A maxConcurrentLoadsPerAdUnit of 0 is the default, which makes
    // resolveMaxConcurrentLoads skip it and use DEFAULT_MAX_CONCURRENT_LOADS. testDevice is
    // nullable, so unset stays distinct from false.
    data class DeviceConfig(
        val test: Int = 0,
        val debug: Boolean = false,
        val cachedInitEnabled: Boolean = true,
        val optimisticLoadingEnabled: Boolean = false,
        val maxConcurrentLoadsPerAdUnit: Int = 0,
        val omidInlineVideoEnabled: Boolean = false,
        val inlineVideoMuteEnabled: Boolean = true,
        val testDevice: Boolean? = null,
    )

    // Consent state stored with a hash of the TC string rather than the string itself, plus one
    // flag for each AdNetwork present in the map.
    data class GdprConsent(
        val tcStringHash: String,
        val networks: Map<AdNetwork, Boolean>,
    )
}

/**
 * Public, unlike most constants here, so it is visible outside the SDK module. It is a Long to
 * match Bidder.bidRequestExtrasTimeoutMs.
 */
const val DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS = 1_000L

/**
 * Also public. It is an Int to match AdUnit.bidResponseTimeoutMillis.
 */
const val DEFAULT_BID_RESPONSE_TIMEOUT_MS = 10_000

/**
 * Same 30_000 value as the literal defaults in the fullscreen ad unit constructors.
 */
internal const val DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS = 30_000

/** Show recovery "no time limit" sentinel. */
internal const val SHOW_RECOVERY_NO_TIME_LIMIT_MS = -1

/**
 * Same value as the rewardOnGrantEnabled and showRecoveryEnabled defaults in Config, which are
 * written as literals.
 */
internal const val DEFAULT_SHOW_RECOVERY_ENABLED = false

internal const val DEFAULT_REWARD_ON_GRANT_ENABLED = false

/**
 * 300_000 ms is five minutes.
 */
internal const val DEFAULT_TOKEN_MAX_AGE_MS = 300_000L
/**
 * A val rather than a const because an enum entry cannot be a compile-time constant.
 */
internal val DEFAULT_TOKEN_STRATEGY = TokenStrategy.AFTER_INIT
/**
 * Matches the literal false default of Config.tokenPrefetchEnabled.
 */
internal const val DEFAULT_TOKEN_PREFETCH_ENABLED = false

/**
 * Matches the literal false default of Config.tokenRefillEnabled.
 */
internal const val DEFAULT_TOKEN_REFILL_ENABLED = false

/**
 * Last fallback in resolveMaxConcurrentLoads, used when neither the unit nor the device sets a
 * positive limit.
 */
internal const val DEFAULT_MAX_CONCURRENT_LOADS = 2

/**
 * Public constant set to 6; it sits apart from the per-unit expiredAdReloadMaxRetries, whose
 * default is 0.
 */
public const val MAX_EXPIRED_AD_RELOAD_RETRIES = 6

/** The arbiter runs only when the ad unit enables it and an arbiter endpoint is configured. */
internal fun Config.isArbiterEnabledFor(adUnit: Config.AdUnit): Boolean =
    adUnit.arbiterEnabled && !arbiterEndpointUrl.isNullOrBlank()

/** Post-bid runs only when the ad unit enables it and an ad revenue endpoint is configured. */
internal fun Config.isPostBidEnabledFor(adUnit: Config.AdUnit): Boolean =
    adUnit.postBidEnabled && !sdkAdRevenueEndpointUrl.isNullOrBlank()

/**
 * The ad unit's own limit if positive, else the device-wide per-ad-unit limit if positive, else
 * [DEFAULT_MAX_CONCURRENT_LOADS].
 */
internal fun Config.resolveMaxConcurrentLoads(adUnit: Config.AdUnit): Int = when {
    // Worked cases: a unit limit of 3 with a device limit of 5 gives 3. A unit limit of 0 with a
    // device limit of 5 gives 5. Both at 0 gives 2. Negative values fall through exactly like 0.
    adUnit.maxConcurrentLoads > 0 -> adUnit.maxConcurrentLoads
    // Reached only when the unit's own limit is 0 or below.
    deviceConfig.maxConcurrentLoadsPerAdUnit > 0 -> deviceConfig.maxConcurrentLoadsPerAdUnit
    else -> DEFAULT_MAX_CONCURRENT_LOADS
}
