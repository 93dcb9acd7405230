package io.cloudx.sdk.internal.ads.coordinator

import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.config.toAdType
import java.util.concurrent.atomic.AtomicReference

/**
 * Live-readable, config-derived settings for an ad unit the coordinator needs to consult *per load
 * attempt* rather than capture at construction: the cache global-AND, the
 * [maxConcurrentLoads] throttle, the preload config, and the per-ad-unit show-confirmation timeout.
 * Sourcing them from the [ConfigStore] is what makes a hot config push apply immediately to a live
 * coordinator instead of being frozen at ad-unit construction.
 */
internal data class AdUnitLiveSettings(
    val cacheEnabled: Boolean,
    val maxConcurrentLoads: Int,
    val preloadConfig: PreloadConfig,
    val showConfirmationTimeoutMs: Long,
    /** Hung-show stall threshold in milliseconds, read per show. */
    val showStallTimeoutMs: Long = 0L,
    val expiredAdReloadEnabled: Boolean = true,
    val expiredAdReloadMaxRetries: Int = 0,
    val foregroundPartnerCheckEnabled: Boolean = false,
    /** Show recovery ([Config.showRecoveryEnabled]) — global, read per show. */
    val showRecoveryEnabled: Boolean = false,
    val showRecoveryTimeoutMs: Long = -1L
) {
    companion object {
        /**
         * Live cache gate: returns [reader]'s current `cacheEnabled` on EVERY call, so a runtime
         * config push propagates to the live coordinator.
         */
        fun cacheGate(reader: () -> AdUnitLiveSettings): () -> Boolean = { reader().cacheEnabled }

        /**
         * A reader that resolves one ad unit's [AdUnitLiveSettings] from the LIVE [configStore] on
         * each call. A pushed ad unit with the same ad type replaces the last known one; otherwise
         * the last known ad unit (initially [adUnit]) is used.
         */
        fun reader(
            configStore: ConfigStore,
            adUnit: Config.AdUnit,
            preloadAllowed: Boolean,
            cacheBlockedByLoadPlan: Boolean = false,
            publisherExtrasProvider: () -> Map<String, Any?> = { emptyMap() }
        ): () -> AdUnitLiveSettings {
            // Holds the last matching ad unit across calls, so a later push that drops or retypes
            // this id falls back to it instead of reverting to the constructor's unit.
            val current = AtomicReference(adUnit)
            return {
                val config = configStore.current.config
                // Looked up by the original id on every call; a unit whose ad type differs from
                // the original is ignored, so a push can never switch this reader to another
                // format.
                val liveUnit = config.adUnits[adUnit.id]
                    ?.takeIf { it.toAdType() == adUnit.toAdType() }
                val effectiveUnit = if (liveUnit != null) {
                    // Swap detection runs regardless of whether caching is enabled.
                    current.set(liveUnit)
                    liveUnit
                } else {
                    current.get()
                }
                // All three must hold: the global cache switch, the unit's own flag, and, when the
                // load plan blocks caching, the absence of a load plan. For example, with
                // cacheBlockedByLoadPlan true and a non-null loadPlan, cacheEnabled is false even
                // if both flags are true.
                val cacheEnabled = config.adCacheConfig.enabled &&
                    effectiveUnit.adCacheEnabled &&
                    (!cacheBlockedByLoadPlan || effectiveUnit.loadPlan == null)
                val maxConcurrent = config.resolveMaxConcurrentLoads(effectiveUnit)
                // When preload is not allowed, both preload and grace reload stay off whatever the
                // config says; only the commit-rate floor and the cache gate are carried through.
                val preload = if (preloadAllowed) {
                    PreloadConfig.from(
                        adCacheConfig = config.adCacheConfig,
                        adUnit = effectiveUnit,
                        cacheEnabled = cacheEnabled,
                        publisherExtrasProvider = publisherExtrasProvider
                    )
                } else {
                    PreloadConfig(
                        preloadEnabled = false,
                        graceReloadEnabled = false,
                        preloadCommitRateFloorPct = config.adCacheConfig.preloadCommitRateFloorPct,
                        cacheEnabled = cacheEnabled
                    )
                }
                // Built fresh on each call, so every field reflects the config at read time; show
                // recovery settings come from the global config, not the unit.
                AdUnitLiveSettings(
                    cacheEnabled = cacheEnabled,
                    maxConcurrentLoads = maxConcurrent,
                    preloadConfig = preload,
                    showConfirmationTimeoutMs = showConfirmationTimeoutMs(effectiveUnit),
                    showStallTimeoutMs = showStallTimeoutMs(effectiveUnit),
                    expiredAdReloadEnabled = expiredAdReloadEnabled(effectiveUnit),
                    expiredAdReloadMaxRetries = expiredAdReloadMaxRetries(effectiveUnit),
                    foregroundPartnerCheckEnabled = foregroundPartnerCheckEnabled(effectiveUnit),
                    showRecoveryEnabled = config.showRecoveryEnabled,
                    showRecoveryTimeoutMs = config.showRecoveryTimeoutMs.toLong(),
                )
            }
        }

        /** A fixed [AdUnitLiveSettings] for wiring/tests that don't exercise live config reads. */
        fun fixed(
            cacheEnabledProvider: () -> Boolean,
            maxConcurrentLoads: Int,
            preloadConfig: PreloadConfig,
            showConfirmationTimeoutMs: Long,
            showStallTimeoutMs: Long = 0L
        ): () -> AdUnitLiveSettings = {
            AdUnitLiveSettings(
                cacheEnabled = cacheEnabledProvider(),
                maxConcurrentLoads = maxConcurrentLoads,
                preloadConfig = preloadConfig,
                showConfirmationTimeoutMs = showConfirmationTimeoutMs,
                showStallTimeoutMs = showStallTimeoutMs,
            )
        }

        /**
         * Only interstitial, rewarded and app-open units carry this field; every other unit type
         * gets 30 seconds.
         */
        private fun showConfirmationTimeoutMs(adUnit: Config.AdUnit): Long = when (adUnit) {
            is Config.AdUnit.Interstitial -> adUnit.showConfirmationTimeoutMillis.toLong()
            is Config.AdUnit.Rewarded -> adUnit.showConfirmationTimeoutMillis.toLong()
            is Config.AdUnit.AppOpen -> adUnit.showConfirmationTimeoutMillis.toLong()
            else -> 30_000L
        }

        /**
         * Unit types without a stall threshold get 0.
         */
        private fun showStallTimeoutMs(adUnit: Config.AdUnit): Long = when (adUnit) {
            is Config.AdUnit.Interstitial -> adUnit.showStallTimeoutMillis.toLong()
            is Config.AdUnit.Rewarded -> adUnit.showStallTimeoutMillis.toLong()
            is Config.AdUnit.AppOpen -> adUnit.showStallTimeoutMillis.toLong()
            else -> 0L
        }

        /**
         * Unit types without this field never reload expired ads.
         */
        private fun expiredAdReloadEnabled(adUnit: Config.AdUnit): Boolean = when (adUnit) {
            is Config.AdUnit.Interstitial -> adUnit.expiredAdReloadEnabled
            is Config.AdUnit.Rewarded -> adUnit.expiredAdReloadEnabled
            is Config.AdUnit.AppOpen -> adUnit.expiredAdReloadEnabled
            else -> false
        }

        /**
         * Unit types without this field get zero retries.
         */
        private fun expiredAdReloadMaxRetries(adUnit: Config.AdUnit): Int = when (adUnit) {
            is Config.AdUnit.Interstitial -> adUnit.expiredAdReloadMaxRetries
            is Config.AdUnit.Rewarded -> adUnit.expiredAdReloadMaxRetries
            is Config.AdUnit.AppOpen -> adUnit.expiredAdReloadMaxRetries
            else -> 0
        }

        /**
         * Unit types without this field never run the foreground partner check.
         */
        private fun foregroundPartnerCheckEnabled(adUnit: Config.AdUnit): Boolean = when (adUnit) {
            is Config.AdUnit.Interstitial -> adUnit.foregroundPartnerCheckEnabled
            is Config.AdUnit.Rewarded -> adUnit.foregroundPartnerCheckEnabled
            is Config.AdUnit.AppOpen -> adUnit.foregroundPartnerCheckEnabled
            else -> false
        }

    }
}
