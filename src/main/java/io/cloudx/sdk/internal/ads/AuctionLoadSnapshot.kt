package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.BidApiSettings
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigRevision
import io.cloudx.sdk.internal.config.ConfigSnapshot
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.isPostBidEnabledFor
import io.cloudx.sdk.internal.config.validateAdUnit
import io.cloudx.sdk.internal.initialization.BidderSettings
import io.cloudx.sdk.internal.util.CXResult

// Immutable per-load view of the config values one ad load needs, captured when the load starts.
internal data class AuctionLoadSnapshot(
    val configPayload: String,
    val bidApiSettings: BidApiSettings,
    val adapterLoadTimeoutMillis: Long,
    val adUnitName: String? = null,
    // Snapshot-store lineage: the revision and generation this snapshot was captured from.
    // A snapshot built directly from a config leaves both null / zero.
    val revision: ConfigRevision? = null,
    val generation: Int = 0,
    // Per-ad-unit enable flags, captured so a later config swap cannot change them mid-load.
    val arbiterEnabled: Boolean = false,
    val postBidEnabled: Boolean = false,
    // The ad unit's load plan (nullable) and whether a Nefta init URL was supplied.
    val loadPlan: Config.LoadPlan? = null,
    val neftaEnabled: Boolean = false,
    // Bidder settings derived from the config.
    val bidders: BidderSettings? = null,
    // The ad unit's fallback timeout for an ad load, in milliseconds.
    val adLoadFallbackTimeoutMillis: Long = 0L,
) {
    // Builds this load's fill origin; the snapshot's ad unit name wins over [fallbackAdUnitName].
    fun origin(adUnitId: String, auctionId: String, fallbackAdUnitName: String): FillOrigin =
        FillOrigin(
            configPayload = configPayload,
            revision = revision,
            generation = generation,
            adUnitId = adUnitId,
            adUnitName = adUnitName ?: fallbackAdUnitName,
            auctionId = auctionId,
        )

    /**
     * Three overloads funnel into the Config one, so every load resolves and validates its ad unit
     * the same way; only the ConfigSnapshot path sets lineage, and the ConfigStore path reads
     * store.current once so one load sees one config.
     */
    companion object {
        // Builds a snapshot from the store's current config snapshot.
        fun from(
            store: ConfigStore,
            adUnitId: String,
            adType: AdType,
        ): CXResult<AuctionLoadSnapshot> = from(store.current, adUnitId, adType)

        // Builds a snapshot from a captured store snapshot, tagging it with the snapshot's
        // revision + generation.
        fun from(
            snapshot: ConfigSnapshot,
            adUnitId: String,
            adType: AdType,
        ): CXResult<AuctionLoadSnapshot> = from(snapshot.config, adUnitId, adType).map {
            // The copy runs only on success; a failed validation passes through with no revision
            // or generation attached. Tagging after the build keeps the Config overload usable for
            // snapshots with no store lineage, which keep a null revision and generation 0.
            it.copy(revision = snapshot.revision, generation = snapshot.generation)
        }

        // Resolves the ad unit for (adUnitId, adType); a validation failure is returned unchanged.
        fun from(config: Config, adUnitId: String, adType: AdType): CXResult<AuctionLoadSnapshot> =
            config.validateAdUnit(adUnitId, adType).map { adUnit ->
                AuctionLoadSnapshot(
                    configPayload = config.configPayload,
                    bidApiSettings = BidApiSettings.from(config, adUnit),
                    adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
                    adUnitName = adUnit.name,
                    arbiterEnabled = config.isArbiterEnabledFor(adUnit),
                    postBidEnabled = config.isPostBidEnabledFor(adUnit),
                    loadPlan = adUnit.loadPlan,
                    neftaEnabled = config.neftaInitUrl != null,
                    bidders = BidderSettings.Key.from(config),
                    adLoadFallbackTimeoutMillis = adUnit.adLoadFallbackTimeoutMillis.toLong(),
                )
            }
    }

}
