/*
 * Turns the SDK config, adapter readiness, adapter factories, installed adapter metadata and the
 * privacy, device and debug flags passed in into one DebuggerSnapshot for the mediation debugger.
 * build gathers device and consent values directly, resolves features for each ad unit through
 * featuresOf, and asks buildNetworkRows for one row per network. buildNetworkRows combines
 * installed metadata, the server bidder set and factory registrations to pick each row's formats,
 * then hands them to bucketFor and incompleteReasonFor to grade it. The builder keeps no state
 * except buildInfo, so each build call is independent and its output depends only on its
 * arguments.
 */
package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.isPostBidEnabledFor
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.initialization.AdapterInitStatus
import io.cloudx.sdk.internal.initialization.AdapterMetadata
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.initialization.supportsAppOpen
import io.cloudx.sdk.internal.privacy.CmpDirectory

/**
 * Holds only the build-info provider, which supplies the SDK version, device fields and the input
 * for deriving adapter compatibility.
 */
internal class DebuggerSnapshotBuilder(
    private val buildInfo: BuildInfoProvider,
) {

    fun build(
        config: Config,
        readiness: AdapterReadinessRegistry,
        factories: AdapterFactories,
        pluginVersion: String?,
        installedAdapters: List<AdapterMetadata>,
        appInfo: AppInfo?,
        cmpSdkId: Int?,
        hasTcData: Boolean,
        hasGppData: Boolean,
        gppSectionIds: List<Int>?,
        manualHasUserConsent: Boolean?,
        manualDoNotSell: Boolean?,
        verboseLogging: Boolean,
        forceTestMode: Boolean?,
        selectedBidder: Config.MediationDebuggerBidder?,
    ): DebuggerSnapshot {
        val sdkVersion = buildInfo.sdkVersion
        // Any non-zero test value counts as test mode: test = 1 gives true and test = 0 gives
        // false.
        val deviceTestMode = config.deviceConfig.test != 0
        val accountId = config.accountId
        val appId = config.accountName
        val device = DebuggerSnapshot.DeviceInfoRow(
            manufacturer = buildInfo.manufacturer,
            model = buildInfo.model,
            osVersion = buildInfo.versionRelease,
            apiLevel = buildInfo.sdkInt,
        )
        val cmpName = CmpDirectory.nameFor(cmpSdkId)

        // Keyed by ad unit id; if two ad units shared an id, associate would keep the later one,
        // so the map could hold fewer entries than the adUnits list.
        val perAdUnitFeatures: Map<String, DebuggerSnapshot.AdUnitFeatures> =
            config.adUnits.values.associate { adUnit ->
                adUnit.id to featuresOf(
                    config = config,
                    adUnit = adUnit,
                )
            }

        val networkRows = buildNetworkRows(
            config = config,
            adapterReadinessRegistry = readiness,
            adapterFactories = factories,
            installedAdapters = installedAdapters,
        )

        // adUnits keeps the iteration order of config.adUnits.values, while adUnitFeatures is
        // looked up by id.
        return DebuggerSnapshot(
            sdkVersion = sdkVersion,
            pluginVersion = pluginVersion,
            testModeEnabled = deviceTestMode,
            forceTestMode = forceTestMode,
            registeredTestDevice = config.deviceConfig.testDevice,
            selectedBidder = selectedBidder,
            verboseLogging = verboseLogging,
            accountId = accountId,
            accountName = appId,
            appInfo = appInfo,
            device = device,
            cmpName = cmpName,
            hasTcData = hasTcData,
            hasGppData = hasGppData,
            gppSectionIds = gppSectionIds,
            manualHasUserConsent = manualHasUserConsent,
            manualDoNotSell = manualDoNotSell,
            adUnits = config.adUnits.values.toList(),
            adUnitFeatures = perAdUnitFeatures,
            networks = networkRows,
            sdklessBidders = config.sdklessBidders,
        )
    }

    // region network-rows

    /**
     * Merges bundle metadata, server bidder list, and factory outcomes into one [DebuggerSnapshot.NetworkRow] per network (CloudX row optional).
     */
    private fun buildNetworkRows(
        config: Config,
        adapterReadinessRegistry: AdapterReadinessRegistry,
        adapterFactories: AdapterFactories,
        installedAdapters: List<AdapterMetadata>,
    ): List<DebuggerSnapshot.NetworkRow> {
        // If two metadata entries report the same network, associateBy keeps the last one.
        val installed: Map<AdNetwork, AdapterMetadata> = installedAdapters.associateBy { it.network }
        val serverBidders: Set<AdNetwork> = config.bidders.keys

        val rows = mutableListOf<DebuggerSnapshot.NetworkRow>()

        // Rows come out in enum declaration order, and any orphan bidders are appended after them.
        for (network in AdNetwork.entries) {
            // AppLovin never gets a row here, even when the server lists it as a bidder.
            if (network == AdNetwork.AppLovin) {
                continue
            }

            val metadata = installed[network]
            val serverPresent = serverBidders.contains(network)

            // The CloudX row needs no installed metadata or package prefix; it is added only when
            // the server config lists CloudX.
            if (network == AdNetwork.CloudX) {
                val cloudXRow = rendererRow(serverPresent, adapterReadinessRegistry)
                if (cloudXRow != null) {
                    rows.add(cloudXRow)
                }
                continue
            }

            // A network without an adapter package prefix is skipped even when configured, so it
            // gets no row from this loop.
            val packagePrefix = network.toAdapterPackagePrefix() ?: continue

            // A network that is neither installed nor configured is left out of the debugger
            // entirely.
            if (metadata == null && !serverPresent) {
                continue
            }

            val compatibility = metadata?.let { meta ->
                // Prefer the compatibility recorded by the factories; otherwise derive it from metadata.
                adapterFactories.compatibility[network] ?: AdapterCompatibility.of(meta, buildInfo)
            }
            // Only networks with a compatibility entry are probed for a registered initializer.
            val compositeCompatibilityOnly = adapterFactories.compatibility.containsKey(network)
            // initializerPresent stays null for networks without a factory compatibility entry, so
            // the initializer-missing checks in bucketFor and incompleteReasonFor only apply to
            // networks that have one.
            val initializerProbe = if (compositeCompatibilityOnly) adapterFactories else null
            val initializerPresent = initializerProbe?.initializers?.containsKey(network)

            // Without a compatibility entry, look for another initializer network sharing this adapter package prefix.
            val couplingFormatsNetwork = if (compositeCompatibilityOnly) {
                network
            } else {
                // Picks the first initializer key, in map iteration order, with the same package
                // prefix. For example, if network A has no compatibility entry and network B with
                // A's prefix is registered, formats and init status come from B and the row
                // records B as sharedAdapterWith.
                adapterFactories.initializers.keys.firstOrNull { coupledNetwork ->
                    coupledNetwork != network && coupledNetwork.toAdapterPackagePrefix() == packagePrefix
                } ?: network
            }

            // Non-null only when a different, coupled network was actually found; otherwise it is
            // null.
            val inferredCoupledNetworkForRow =
                couplingFormatsNetwork.takeIf {
                    !compositeCompatibilityOnly && it != network
                }

            // There are three cases. With a compatibility entry, formats come from this network's
            // factories. With a coupled network, they come from that network's factories. With
            // neither, they come from the metadata's declared formats, or are empty when no
            // metadata is installed.
            val formats = if (!compositeCompatibilityOnly && inferredCoupledNetworkForRow == null) {
                metadata?.declaredFormats().orEmpty()
            } else {
                formatsFor(couplingFormatsNetwork, adapterFactories)
            }

            // Init status is read from the coupled network when there is one, because that network
            // owns the shared initializer.
            val initStatus = adapterReadinessRegistry.statusOf(couplingFormatsNetwork)

            val bucket = bucketFor(
                metadata = metadata,
                serverPresent = serverPresent,
                compatibility = compatibility,
                initializerPresent = initializerPresent,
                initStatus = initStatus,
                formats = formats,
                compositeCompatibilityOnly = compositeCompatibilityOnly,
            )

            val incompleteReason = incompleteReasonFor(
                bucket = bucket,
                compatibility = compatibility,
                initializerPresent = initializerPresent,
                initStatus = initStatus,
                formats = formats,
            )

            rows.add(
                DebuggerSnapshot.NetworkRow(
                    network = network,
                    metadata = metadata,
                    configured = serverPresent,
                    compatibility = compatibility,
                    initStatus = initStatus,
                    formats = formats,
                    bucket = bucket,
                    incompleteReason = incompleteReason,
                    sharedAdapterWith = inferredCoupledNetworkForRow,
                )
            )
        }

        // Appends a Missing row for each configured bidder that is not in AdNetwork.entries,
        // marked as configured but with no metadata or formats.
        for (orphan in serverBidders.filterNot { AdNetwork.entries.contains(it) }) {
            rows.add(
                DebuggerSnapshot.NetworkRow(
                    network = orphan,
                    metadata = null,
                    configured = true,
                    compatibility = null,
                    initStatus = AdapterInitStatus.NotStarted,
                    formats = emptySet(),
                    bucket = DebuggerSnapshot.Bucket.Missing,
                    incompleteReason = null,
                    sharedAdapterWith = null,
                )
            )
        }

        return rows
    }

    /**
     * Missing when no adapter metadata is installed; compatibility must pass before any other bucket.
     */
    private fun bucketFor(
        metadata: AdapterMetadata?,
        serverPresent: Boolean,
        compatibility: AdapterCompatibility?,
        initializerPresent: Boolean?,
        initStatus: AdapterInitStatus,
        formats: Set<AdType>,
        compositeCompatibilityOnly: Boolean,
    ): DebuggerSnapshot.Bucket {
        // Checks run in order and the first match wins. For example, installed, compatible but not
        // configured gives NotConfigured, even if initialization failed.
        if (metadata == null) {
            return DebuggerSnapshot.Bucket.Missing
        }
        // Installed metadata with no compatibility result counts as Incomplete, the same as an
        // explicit incompatibility.
        if (compatibility == null || !compatibility.isCompatible) {
            return DebuggerSnapshot.Bucket.Incomplete
        }
        if (!serverPresent) {
            return DebuggerSnapshot.Bucket.NotConfigured
        }
        if (initializerPresent == false) {
            return DebuggerSnapshot.Bucket.Incomplete
        }
        if (initStatus == AdapterInitStatus.Failed) {
            return DebuggerSnapshot.Bucket.Incomplete
        }
        // Empty formats make a row Incomplete only for networks with a factory compatibility
        // entry. A coupled or metadata-only row with no formats can still be Complete.
        if (compositeCompatibilityOnly && formats.isEmpty()) {
            return DebuggerSnapshot.Bucket.Incomplete
        }
        return DebuggerSnapshot.Bucket.Complete
    }

    /**
     * Repeats bucketFor's order of checks to explain an Incomplete row. It returns null for every
     * other bucket, and also when compatibility is missing or failed, so incompatibility carries
     * no separate reason.
     */
    private fun incompleteReasonFor(
        bucket: DebuggerSnapshot.Bucket,
        compatibility: AdapterCompatibility?,
        initializerPresent: Boolean?,
        initStatus: AdapterInitStatus,
        formats: Set<AdType>,
    ): DebuggerSnapshot.NetworkRow.IncompleteReason? {
        if (bucket != DebuggerSnapshot.Bucket.Incomplete ||
            compatibility == null ||
            !compatibility.isCompatible
        ) {
            return null
        }

        return when {
            // Only reachable with an explicit false, which occurs only for networks that have a
            // compatibility entry.
            initializerPresent == false -> {
                DebuggerSnapshot.NetworkRow.IncompleteReason.InitializerMissing
            }
            initStatus == AdapterInitStatus.Failed -> {
                DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed
            }
            // With the earlier guards passed, this matches bucketFor's empty-formats rule for
            // networks that have a compatibility entry.
            formats.isEmpty() -> {
                DebuggerSnapshot.NetworkRow.IncompleteReason.NoAdFormats
            }
            else -> {
                null
            }
        }
    }

    /**
     * Builds the CloudX row. It is always treated as compatible, is graded only on its readiness
     * status, and advertises a fixed set of six formats.
     */
    private fun rendererRow(
        serverPresent: Boolean,
        adapterReadinessRegistry: AdapterReadinessRegistry,
    ): DebuggerSnapshot.NetworkRow? {
        if (!serverPresent) return null

        val status = adapterReadinessRegistry.statusOf(AdNetwork.CloudX)
        // Only Failed downgrades the row; NotStarted and any other status still yield Complete.
        val bucket = if (status == AdapterInitStatus.Failed) {
            DebuggerSnapshot.Bucket.Incomplete
        } else {
            DebuggerSnapshot.Bucket.Complete
        }
        val incompleteReason = when (status) {
            AdapterInitStatus.Failed -> DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed
            else -> null
        }

        return DebuggerSnapshot.NetworkRow(
            network = AdNetwork.CloudX,
            metadata = null,
            configured = serverPresent,
            compatibility = AdapterCompatibility.Compatible,
            initStatus = status,
            formats = setOf(AdType.AdView.Banner, AdType.AdView.MREC, AdType.Interstitial, AdType.Rewarded, AdType.AppOpen, AdType.Native),
            bucket = bucket,
            incompleteReason = incompleteReason,
            sharedAdapterWith = null,
        )
    }

    /**
     * Derives formats from which factory maps register the network. A banner factory implies both
     * Banner and MREC, and app-open support is decided by supportsAppOpen instead of a direct map
     * lookup.
     */
    private fun formatsFor(
        network: AdNetwork,
        adapterFactories: AdapterFactories,
    ): Set<AdType> = buildSet {
        if (adapterFactories.banners.containsKey(network)) {
            add(AdType.AdView.Banner)
            add(AdType.AdView.MREC)
        }
        if (adapterFactories.interstitials.containsKey(network)) {
            add(AdType.Interstitial)
        }
        if (adapterFactories.supportsAppOpen(network)) {
            add(AdType.AppOpen)
        }
        if (adapterFactories.rewardedAds.containsKey(network)) {
            add(AdType.Rewarded)
        }
        if (adapterFactories.nativeAds.containsKey(network)) {
            add(AdType.Native)
        }
    }

    // endregion network-rows

    /**
     * Per-feature resolution for a single ad unit: arbiter, postbid, cache, preload, cache TTL
     * and the ad-unit-aware concurrency cap.
     */
    private fun featuresOf(
        config: Config,
        adUnit: Config.AdUnit,
    ): DebuggerSnapshot.AdUnitFeatures = DebuggerSnapshot.AdUnitFeatures(
        arbiterEnabled = config.isArbiterEnabledFor(adUnit),
        postBidEnabled = config.isPostBidEnabledFor(adUnit),
        adCacheEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled,
        preloadEnabled = config.adCacheConfig.preloadEnabled &&
            adUnit.preloadEnabled &&
            config.adCacheConfig.enabled &&
            adUnit.adCacheEnabled &&
            adUnit.supportsPreload(),
        cacheTtlMs = adUnit.cacheTtlMs.takeIf { it > 0 },
        maxConcurrentLoads = config.resolveMaxConcurrentLoads(adUnit),
    )

    /**
     * Only interstitial, app-open and rewarded ad units support preloading.
     */
    private fun Config.AdUnit.supportsPreload(): Boolean =
        this is Config.AdUnit.Interstitial ||
            this is Config.AdUnit.AppOpen ||
            this is Config.AdUnit.Rewarded
}
