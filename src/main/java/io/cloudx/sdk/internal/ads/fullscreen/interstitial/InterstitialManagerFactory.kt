/*
 * Builds interstitial ad objects for configured ad units by chaining an auction coordinator, a
 * bid-driven CXAdLoader and a LoadPlanRouter that can hand a load to a mediator
 * OrchestratorAdLoader. createInterstitialManager builds that chain once for the manager and
 * passes a rebuild lambda that repeats the same construction. It also registers a separate preload
 * loader per ad unit, which runs its own chain on each load and turns a fresh result into a
 * FillEntry. Adapters are created lazily for each winning bid: CloudX bids go to the renderer
 * factory and other networks to a registered interstitial adapter factory. Every chain shares the
 * constructor dependencies, the application context and one mediator wrapper factory.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuse
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.PreloadLoader
import io.cloudx.sdk.internal.ads.coordinator.PreloadOutcome
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.ads.fullscreen.PreloadDepositDecision
import io.cloudx.sdk.internal.ads.fullscreen.preloadDepositDecision
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.bid.AuctionConfigSignalSink
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.createBidApi
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.mediator.LoadPlanRouter
import io.cloudx.sdk.internal.mediator.MediatorAdLifecycleTracker
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.MediatorFullscreenWrapperFactory
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.mediator.OrchestratorAdLoader
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult

/**
 * Holds the shared dependencies for every interstitial ad unit it builds; the defaulted lambdas
 * treat every adapter as ready and none as failed, and supply no Nefta service unless callers pass
 * their own.
 */
internal class InterstitialManagerFactory(
    context: Context,
    private val appKey: String,
    private val configStore: ConfigStore,
    private val adapterFactories: AdapterFactories,

    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,

    private val metricsTelemetryTracker: MetricsTelemetryTracker,

    private val bidSignalsProvider: BidSignalsProvider,
    mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val waterfallStartCoordinator: WaterfallRequestStartCoordinator? = null,
    private val currentAdapterReady: (AdNetwork) -> Boolean = { true },
    private val currentAdapterInitFailed: (AdNetwork) -> Boolean = { false },
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    private val neftaServiceProvider: () -> CXNeftaService? = { null },
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,

    private val timeProvider: TimeProviderService = TimeProviderService(),

    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.None,

    private val cachedBidReuse: CachedBidReuse? = null,
) {

    // The adapters, bid APIs, mediator wrappers and broadcast notifiers built here all receive
    // this application context instead of the Context that was passed in.
    private val appContext: Context = context.applicationContext

    // One instance serves every ad unit and every router built by this factory; it is created with
    // whatever mediator factories were supplied, which defaults to an empty set.
    private val mediatorWrapperFactory = MediatorFullscreenWrapperFactory(appContext, mediatorFactories)

    // The createAdapter lambda runs once per bid chosen for loading. It builds freshness from the
    // bid's effectiveTtl and receive time, builds a lifecycle tracker for that bid, and wraps both
    // in an InterstitialAdapterWrapper. The real adapter is only created when the wrapper calls
    // createInterstitialAdapter with its own event forwarder. adFreshness::isEnforced is passed as
    // a function, so the renderer reads the enforcement state when it needs it. The wrapper is
    // marked transferable only for CloudX bids, and a new NetworkRequestStartGate is used when the
    // bid context carries none.
    private fun buildAdLoader(
        adUnit: Config.AdUnit.Interstitial,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator,
        cachedBidReuse: CachedBidReuse?,
        publisherExtrasProvider: (() -> Map<String, Any?>)? = null,
    ): CXAdLoader<InterstitialWrapper> = CXAdLoader(
        adUnitId = adUnit.id,
        adUnitName = adUnit.name,
        auctionCoordinator = auctionCoordinator,
        adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        adType = adType,
        sessionMetricsTracker = sessionMetricsTracker,
        createAdapter = { bidContext ->
            val cloudXAd = bidContext.toCloudXAd(CloudXAdFormat.INTERSTITIAL)
            val adFreshness = FullscreenAdFreshness(
                bidContext.bid.effectiveTtl,
                bidContext.bidReceivedAtElapsedRealtime,
                timeProvider = timeProvider,
            )
            val adLifecycleTracker = AdLifecycleTracker(
                context = bidContext.toAdLifecycleTrackingContext(),
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                realizedPriceFeed = realizedPriceFeed,
            )
            InterstitialAdapterWrapper(
                ad = cloudXAd,
                adLifecycleTracker = adLifecycleTracker,
                bidPayload = bidContext.bid.bidPayload,
                transferable = bidContext.bid.adNetwork == AdNetwork.CloudX,
                freshness = adFreshness,
                networkRequestStartGate = bidContext.networkRequestStartGate ?: NetworkRequestStartGate(),
                createInterstitialAdapter = { eventForwarder ->
                    createAdapter(bidContext, bidContext.adUnitName, eventForwarder, adFreshness::isEnforced)
                },
            ).let { wrapper -> LoadedAd(wrapper = wrapper, ad = cloudXAd) }
        },
        currentAdapterConfigRevision = { network ->
            configStore.initial.config.bidders[network]?.initData?.getString("configRevision")
        },
        currentAdapterReady = currentAdapterReady,
        currentAdapterInitFailed = currentAdapterInitFailed,
        hasAdapter = ::hasAdapterFor,
        waterfallStartCoordinator = waterfallStartCoordinator,
        awaitAdapterInitConcluded = awaitAdapterInitConcluded,
        cachedBidReuse = cachedBidReuse,
        publisherExtrasProvider = publisherExtrasProvider,
        adLoadFallbackTimeoutMillis = adUnit.adLoadFallbackTimeoutMillis.toLong(),
    )

    // Each call creates a new bid API and a new coordinator. loadSnapshotProvider reads the config
    // store on each invocation, so later config changes reach auctions without rebuilding.
    private fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): AuctionCoordinator {
        // The configSignalSink is given to the bid API, so auction config signals from every ad
        // unit go to the same sink.
        val bidApi = createBidApi(
            appContext,
            configStore, adUnit, eventTelemetryTracker,
            configSignalSink = configSignalSink,
        )
        return AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaServiceProvider = neftaServiceProvider,
            bidApi = bidApi,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
            loadSnapshotProvider = {
                AuctionLoadSnapshot.from(configStore, adUnit.id, adType)
            },
        )
    }

    // Builds the CXAdLoader used by the manager, and by each of its rebuilds, with the factory's
    // cachedBidReuse. The same extras provider feeds both the bid request and the loader.
    private fun createCXAdLoader(
        adUnit: Config.AdUnit.Interstitial,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): CXAdLoader<InterstitialWrapper> {
        val adType = AdType.Interstitial
        // The coordinator is created before the loader because buildAdLoader needs it.
        val auctionCoordinator = buildAuctionCoordinator(adUnit, adType, pubBidRequestExtrasProvider)
        return buildAdLoader(
            adUnit,
            adType,
            auctionCoordinator,
            cachedBidReuse,
            publisherExtrasProvider = pubBidRequestExtrasProvider,
        )
    }

    // Puts the CX loader behind a LoadPlanRouter that starts from the ad unit's configured
    // loadPlan. For each effective plan the router asks for, orchestratorFor builds a new
    // OrchestratorAdLoader. Every such orchestrator reuses the same cxAdLoader and builds mediator
    // wrappers through the shared factory.
    private fun createAdLoader(
        adUnit: Config.AdUnit.Interstitial,
        cxAdLoader: CXAdLoader<InterstitialWrapper>,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): AdLoader<InterstitialWrapper> {
        // The router and the orchestrated loader read the same snapshot provider.
        val auctionLoadSnapshotProvider = {
            AuctionLoadSnapshot.from(configStore, adUnit.id, AdType.Interstitial)
        }
        return LoadPlanRouter(
            cxAdLoader = cxAdLoader,
            loadSnapshotProvider = auctionLoadSnapshotProvider,
            orchestratorFor = { effectiveAdUnit ->
                OrchestratorAdLoader(
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    adType = AdType.Interstitial,
                    loadPlan = effectiveAdUnit,
                    cxAdLoader = cxAdLoader,
                    createMediatorWrapper = { attempt, adLifecycleTracker ->
                        mediatorWrapperFactory.createInterstitial(
                            adUnit.id,
                            attempt,
                            adLifecycleTracker,
                        )
                    },
                    createMediatorAdLifecycleTracker = ::createMediatorAdLifecycleTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    timeProvider = timeProvider,
                    publisherExtrasProvider = pubBidRequestExtrasProvider,
                    loadSnapshotProvider = auctionLoadSnapshotProvider,
                )
            },
            initialPlan = adUnit.loadPlan,
        )
    }

    // Picks the adapter by bid network. CloudX bids go to the renderer, which needs a
    // creativeType; a null value makes requireNotNull throw IllegalArgumentException. Any other
    // network gets params with empty local extras and a component name formed from the network's
    // string form followed by InterstitialAdapter. If no factory is registered for that network,
    // requireNotNull throws. hasAdapterFor runs the same lookup and is handed to CXAdLoader as
    // hasAdapter.
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXInterstitialAdapterListener,
        deadlineEnforced: () -> Boolean,
    ): CloudXInterstitialAdapter = when {
        // The renderer gets the bid's TTL, receive time and deadlineEnforced check, so it can
        // apply the same deadline that FullscreenAdFreshness tracks for the wrapper. Its telemetry
        // context is built from this bid and auction only.
        bidContext.bid.adNetwork == AdNetwork.CloudX ->
            adapterFactories.renderer.interstitial.create(
                context = appContext,
                adm = bidContext.bid.adm,
                listener = listener,
                creativeType = requireNotNull(bidContext.bid.creativeType) {
                    // `jsonToBidResponse` is expected to drop CloudX bids without a creativeType.
                    "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
                },
                playerConfig = bidContext.bid.playerConfig,
                ttl = bidContext.bid.effectiveTtl,
                bidReceivedAtElapsedRealtime = bidContext.bidReceivedAtElapsedRealtime,
                deadlineEnforced = deadlineEnforced,
                telemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bid = bidContext.bid,
                        auctionId = bidContext.auctionId,
                        adType = AdType.Interstitial.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                ),
                bidId = bidContext.bid.id,
                adomain = bidContext.bid.adomain,
            )

        else -> AdapterParamsFactory.createInterstitialParams(
            context = appContext,
            adUnitId = bidContext.adUnitId,
            adm = bidContext.bid.adm,
            serverExtras = bidContext.bid.adapterExtras,
            localExtras = mapOf(),
            listener = listener,
            component = "${bidContext.bid.adNetwork}InterstitialAdapter",
        )
            .let { params ->
                requireNotNull(interstitialFactoryFor(bidContext.bid.adNetwork)) { "No interstitial adapter for ${bidContext.bid.adNetwork}" }
                    .create(params)
            }
    }

    // Passed by reference to each OrchestratorAdLoader, so every mediator attempt gets its own
    // tracker. The ad type is fixed to Interstitial, and each tracker shares the impression
    // registry and realized price feed.
    private fun createMediatorAdLifecycleTracker(
        attemptContext: TelemetryAuctionContext,
        mediatorAttemptPayload: String,
        orchestrationOutcome: OrchestrationOutcome,
    ): MediatorAdLifecycleTracker =
        MediatorAdLifecycleTracker(
            attemptContext = attemptContext,
            adType = AdType.Interstitial,
            sessionMetricsTracker = sessionMetricsTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            orchestratorImpressionRegistry = orchestratorImpressionRegistry,
            mediatorAttemptPayload = mediatorAttemptPayload,
            orchestrationOutcome = orchestrationOutcome,
            realizedPriceFeed = realizedPriceFeed,
        )


    // Returns null when no interstitial adapter factory is registered for the network;
    // createAdapter and hasAdapterFor both rely on this null.
    private fun interstitialFactoryFor(network: AdNetwork): CloudXInterstitialAdapterFactory? =
        adapterFactories.interstitials[network]

    /**
     * Register a [PreloadLoader] for [adUnit] with the [AdUnitCoordinators] singleton.
     * The loader builds a fresh [AuctionCoordinator] + [CXAdLoader] per invocation — not shared
     * with the manager's [CXAdLoader].
     */
    private fun registerPreloadLoader(
        adUnit: Config.AdUnit.Interstitial,
        adType: AdType,
    ) {
        // The loader is stored on the coordinator for this ad unit id. It captures adUnit and
        // adType, so each load uses the ad unit config as it was at registration.
        AdUnitCoordinators.forAdUnit(adUnit.id).setPreloadLoader(
            object : PreloadLoader {
                // Builds a new coordinator, CX loader and router on each call. Publisher extras
                // are always empty, and null cachedBidReuse means preload auctions are built
                // without cached bid reuse.
                override suspend fun load(): PreloadOutcome {
                    val auctionCoordinator =
                        buildAuctionCoordinator(adUnit, adType, { emptyMap() })
                    val cxAdLoader = buildAdLoader(adUnit, adType, auctionCoordinator, null)
                    val preloadAdLoader = createAdLoader(adUnit, cxAdLoader, { emptyMap() })
                    // Only a Success that carries telemetry with an auction context, and that
                    // passes the freshness decision, becomes Loaded. Every other path returns
                    // Failed.
                    return when (val result = preloadAdLoader.load()) {
                        is CXResult.Success -> {
                            val telemetry = result.value.telemetry
                            val auction = telemetry?.auction
                            // A FillEntry needs the auction context and payloads from telemetry,
                            // so a success that lacks them reports Failed.
                            if (telemetry == null || auction == null) {
                                PreloadOutcome.Failed
                            } else {
                                val wrapper = result.value.wrapper
                                // The cast assumes the router yields an InterstitialWrapper. A
                                // null deadline sends null remaining time to
                                // preloadDepositDecision.
                                val freshness =
                                    (wrapper as InterstitialWrapper).deadline
                                // The decision looks at how much lifetime the ad has left. Only a
                                // Deposit decision supplies the ttlMs and bidDeadlineBinding used
                                // for the entry.
                                val decision =
                                    preloadDepositDecision(freshness?.remainingMs())
                                if (decision !is PreloadDepositDecision.Deposit) {
                                    // The expiry is recorded as LoadPastDeadline before release,
                                    // while the telemetry for this load can still be used.
                                    preloadAdLoader.trackExpiry(
                                        telemetry,
                                        TelemetryMetric.AdExpired.Source.LoadPastDeadline,
                                    )
                                    // A rejected ad is released through the same loader that
                                    // produced it, rather than being left loaded.
                                    preloadAdLoader.release(result.value)
                                    PreloadOutcome.Failed
                                } else {
                                    // createdAt is taken when the entry is deposited, not when the
                                    // bid was received, and originAdLatencyMs is left null for
                                    // preloads. winningBidderWireName is read from this preload
                                    // loader's last auction snapshot, so it reflects the load that
                                    // just finished.
                                    PreloadOutcome.Loaded(
                                        FillEntry.Loaded(
                                            wrapper = wrapper,
                                            auctionContext = auction,
                                            auctionPayload = telemetry.auctionPayload,
                                            bidPayload = wrapper.bidPayload,
                                            auctionId = auction.auctionId,
                                            createdAt =
                                                timeProvider.elapsedRealtime(),
                                            ttlMs = decision.ttlMs,
                                            originAdLatencyMs = null,
                                            source = "preload",
                                            bidDeadlineBinding =
                                                decision.bidDeadlineBinding,
                                            winningBidderWireName =
                                                preloadAdLoader
                                                    .lastAuctionSnapshot
                                                    .winningBidderWireName,
                                            mediatorAttemptPayload =
                                                telemetry.mediatorAttemptPayload,
                                            origin = telemetry.origin,
                                            adType = adType,
                                            fillOrigin = result.value.origin,
                                        ),
                                    )
                                }
                            }
                        }
                        is CXResult.Failure -> PreloadOutcome.Failed
                    }
                }
            },
        )
    }

    // Builds the CX loader and router, then the live settings reader with preload allowed. It then
    // registers the ad unit's preload loader and builds the manager. Calling it again for the same
    // ad unit builds a new chain and registers again.
    fun createInterstitialManager(
        adUnit: Config.AdUnit.Interstitial,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): CloudXInterstitialAd {
        val adLoaderProvider = createCXAdLoader(adUnit, pubBidRequestExtrasProvider)
        // The router wraps the loader built just above, so manager loads and orchestrated loads
        // share one auction coordinator.
        val adLoader = createAdLoader(adUnit, adLoaderProvider, pubBidRequestExtrasProvider)
        // The live settings reader gets the same publisher extras provider as the loaders, so it
        // sees the same extras on each read.
        val liveSettingsProvider = AdUnitLiveSettings.reader(
            configStore = configStore,
            adUnit = adUnit,
            preloadAllowed = true,
            publisherExtrasProvider = pubBidRequestExtrasProvider,
        )
        // Registration happens on each manager creation, and the preload chain it sets up is
        // separate from adLoader.
        registerPreloadLoader(adUnit, AdType.Interstitial)
        // rebuildAdLoader creates a whole new coordinator, CX loader and router on each call. The
        // notifier is new for each manager but uses the shared application context.
        return InterstitialManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            liveSettingsProvider = liveSettingsProvider,
            rebuildAdLoader = {
                createAdLoader(
                    adUnit,
                    createCXAdLoader(adUnit, pubBidRequestExtrasProvider),
                    pubBidRequestExtrasProvider,
                )
            },
            publisherExtrasProvider = pubBidRequestExtrasProvider,
        )
    }

    /**
     * True when [bid] comes from CloudX or an interstitial adapter factory is registered
     * for its network.
     */
    internal fun hasAdapterFor(bid: Bid): Boolean =
        bid.adNetwork == AdNetwork.CloudX || interstitialFactoryFor(bid.adNetwork) != null
}
