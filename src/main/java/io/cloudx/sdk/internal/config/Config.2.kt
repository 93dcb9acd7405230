package io.cloudx.sdk.internal.config

const val DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS = 1_000L

/**
 * This one is an Int while the extras timeout is a Long, so callers mixing them need an explicit
 * conversion.
 */
const val DEFAULT_BID_RESPONSE_TIMEOUT_MS = 10_000

internal const val DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS = 30_000

/** Show recovery "no time limit" sentinel. */
internal const val SHOW_RECOVERY_NO_TIME_LIMIT_MS = -1

internal const val DEFAULT_SHOW_RECOVERY_ENABLED = false

internal const val DEFAULT_REWARD_ON_GRANT_ENABLED = false

/**
 * 300_000 ms is five minutes.
 */
internal const val DEFAULT_TOKEN_MAX_AGE_MS = 300_000L
internal val DEFAULT_TOKEN_STRATEGY = TokenStrategy.AFTER_INIT
internal const val DEFAULT_TOKEN_PREFETCH_ENABLED = false

internal const val DEFAULT_TOKEN_REFILL_ENABLED = false

internal const val DEFAULT_MAX_CONCURRENT_LOADS = 2

/**
 * This is public while the other limits are internal, so it forms part of the exposed API.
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
    // Zero or negative values mean "not set" and fall through to the next source.
    adUnit.maxConcurrentLoads > 0 -> adUnit.maxConcurrentLoads
    // The device-wide limit applies to each ad unit separately, not to all of them combined.
    deviceConfig.maxConcurrentLoadsPerAdUnit > 0 -> deviceConfig.maxConcurrentLoadsPerAdUnit
    else -> DEFAULT_MAX_CONCURRENT_LOADS
}
