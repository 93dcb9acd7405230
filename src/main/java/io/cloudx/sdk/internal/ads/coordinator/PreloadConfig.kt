package io.cloudx.sdk.internal.ads.coordinator

import io.cloudx.sdk.internal.config.Config

/**
 * Preload settings of one ad unit: preloading runs only when both the global ([globalEnabled]) and
 * the unit's ([adUnitEnabled]) switch and the fill cache are on, and the publisher sets no
 * targeting extras.
 */
internal data class PreloadConfig(
    val preloadEnabled: Boolean,
    val graceReloadEnabled: Boolean,
    val preloadCommitRateFloorPct: Int,
    val cacheEnabled: Boolean,
    val globalEnabled: Boolean = preloadEnabled,
    val adUnitEnabled: Boolean = preloadEnabled,
    val publisherExtrasProvider: () -> Map<String, Any?> = { emptyMap() },
) {
    /** Commit-rate floor in percent; 0 or less turns the guardrail off. */
    val commitRateFloorPct: Int get() = preloadCommitRateFloorPct

    fun hasPublisherTargeting(): Boolean = publisherExtrasProvider().carriesPublisherTargeting()

    companion object {
        fun from(
            adCacheConfig: Config.AdCacheConfig,
            adUnit: Config.AdUnit,
            cacheEnabled: Boolean,
            publisherExtrasProvider: () -> Map<String, Any?>,
        ): PreloadConfig = PreloadConfig(
            preloadEnabled = adCacheConfig.preloadEnabled && adUnit.preloadEnabled,
            graceReloadEnabled = adCacheConfig.preloadEnabled && adUnit.preloadEnabled,
            preloadCommitRateFloorPct = adCacheConfig.preloadCommitRateFloorPct,
            cacheEnabled = cacheEnabled,
            globalEnabled = adCacheConfig.preloadEnabled,
            adUnitEnabled = adUnit.preloadEnabled,
            publisherExtrasProvider = publisherExtrasProvider,
        )
    }
}

/** Publisher extras target the auction whenever any is set. */
internal fun Map<String, Any?>.carriesPublisherTargeting(): Boolean = isNotEmpty()

/** Same rule, as the inline managers name it when deciding whether to adopt a parked fill. */
internal fun Map<String, Any?>.carriesAuctionTargeting(): Boolean = carriesPublisherTargeting()
