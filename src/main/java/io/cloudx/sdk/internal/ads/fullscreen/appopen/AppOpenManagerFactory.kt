/*
 * Builds App Open ad managers for configured ad units by wiring an auction coordinator, an
 * adapter-level loader and a load-plan router into one load pipeline. Each winning bid becomes an
 * adapter in one of two ways. A non-CloudX network with a registered App Open factory gets that
 * adapter. Any other bid gets an interstitial adapter presented as App Open: the CloudX renderer,
 * an App Open-capable third-party interstitial, or a failing adapter. createAppOpenManager builds
 * one pipeline for the manager, registers a preload loader that builds its own pipeline on every
 * load, and hands the manager a factory for further pipelines.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.PreloadLoader
import io.cloudx.sdk.internal.ads.coordinator.PreloadOutcome
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.ads.fullscreen.PreloadDepositDecision
import io.cloudx.sdk.internal.ads.fullscreen.preloadDepositDecision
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
import io.cloudx.sdk.internal.initialization.supportsAppOpen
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
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult

/**
 * Factory for creating [AppOpenManager] instances.
 */
internal class AppOpenManagerFactory(
    context: Context,
    private val appKey: String,
    private val configStore: ConfigStore,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    private val currentAdapterInitFailed: (AdNetwork) -> Boolean = { false },
    private val neftaServiceProvider: () -> CXNeftaService? = { null },
    // Elapsed-realtime clock, passed to the TTL / deadline helpers.
    internal val timeProvider: TimeProviderService = TimeProviderService(),
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.None,
) {
    // Every adapter, renderer, bid API and broadcast notifier built here receives this application
    // context, never the caller's context.
    private val appContext = context.applicationContext

    // A single instance shared by every orchestrator loader that createAdLoader builds.
    private val mediatorWrapperFactory = MediatorFullscreenWrapperFactory(appContext, mediatorFactories)

    // Returns null when no App Open factory is registered for the network. createAdapter and
    // hasAdapterFor both use this lookup, so bid filtering and adapter creation apply the same
    // rule.
    private fun appOpenFactoryFor(network: AdNetwork): CloudXAppOpenAdapterFactory? {
        return adapterFactories.appOpens[network]
    }

    // The loader calls createAdapter once per bid. Each bid gets its own FullscreenAdFreshness
    // built from the bid's effective TTL and its elapsed-realtime receive time. The freshness
    // object's isEnforced is then passed as deadlineEnforced into the CloudX renderer. Only CloudX
    // bids are marked transferable. hasAdapterFor is passed in as the bid filter.
    internal fun buildAdLoader(
        adUnit: Config.AdUnit.AppOpen,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator,
    ): CXAdLoader<AppOpenWrapper> {
        // The adapter itself is created lazily: the wrapper calls createAppOpenAdapter with its
        // own listener. Nothing network-specific is built until then.
        return CXAdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            sessionMetricsTracker = sessionMetricsTracker,
            createAdapter = { bidContext ->
                val ad = bidContext.toCloudXAd(CloudXAdFormat.APP_OPEN)
                val freshness = FullscreenAdFreshness(
                    bidContext.bid.effectiveTtl,
                    bidContext.bidReceivedAtElapsedRealtime,
                    timeProvider = timeProvider,
                )
                LoadedAd(
                    wrapper = AppOpenAdapterWrapper(
                        ad = ad,
                        adLifecycleTracker = AdLifecycleTracker(
                            context = bidContext.toAdLifecycleTrackingContext(),
                            sessionMetricsTracker = sessionMetricsTracker,
                            eventTelemetryTracker = eventTelemetryTracker,
                            metricsTelemetryTracker = metricsTelemetryTracker,
                            realizedPriceFeed = realizedPriceFeed,
                        ),
                        createAppOpenAdapter = { listener ->
                            createAdapter(bidContext, bidContext.adUnitName, listener, freshness::isEnforced)
                        },
                        bidPayload = bidContext.bid.bidPayload,
                        transferable = bidContext.bid.adNetwork == AdNetwork.CloudX,
                        freshness = freshness,
                    ),
                    ad = ad,
                )
            },
            currentAdapterInitFailed = currentAdapterInitFailed,
            hasAdapter = ::hasAdapterFor,
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
            adLoadFallbackTimeoutMillis = adUnit.adLoadFallbackTimeoutMillis.toLong(),
        )
    }

    // loadSnapshotProvider re-derives the snapshot from configStore on each call instead of
    // capturing it once, so later config changes for this unit and ad type are seen. A new bid API
    // is created for every coordinator.
    internal fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): AuctionCoordinator {
        return AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaServiceProvider = neftaServiceProvider,
            bidApi = createBidApi(appContext, configStore, adUnit, eventTelemetryTracker, configSignalSink),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
            loadSnapshotProvider = { AuctionLoadSnapshot.from(configStore, adUnit.id, adType) },
        )
    }

    // LoadPlanRouter starts with the unit's configured loadPlan. For any plan it needs an
    // orchestrator for, it calls orchestratorFor to build an OrchestratorAdLoader. That
    // orchestrator reuses the same cxAdLoader and the same snapshot provider.
    internal fun createAdLoader(
        adUnit: Config.AdUnit.AppOpen,
        cxAdLoader: CXAdLoader<AppOpenWrapper>,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): AdLoader<AppOpenWrapper> {
        // The ad type is fixed to AppOpen here, while buildAuctionCoordinator takes it as a
        // parameter. Every caller in this class passes AdType.AppOpen.
        val auctionLoadSnapshotProvider = {
            AuctionLoadSnapshot.from(configStore, adUnit.id, AdType.AppOpen)
        }
        return LoadPlanRouter(
            cxAdLoader = cxAdLoader,
            loadSnapshotProvider = auctionLoadSnapshotProvider,
            orchestratorFor = { loadPlan ->
                OrchestratorAdLoader(
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    adType = AdType.AppOpen,
                    loadPlan = loadPlan,
                    cxAdLoader = cxAdLoader,
                    createMediatorWrapper = { attempt, tracker ->
                        mediatorWrapperFactory.createAppOpen(adUnit.id, attempt, tracker)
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

    // Picks the adapter path from the bid's network. The listener comes from the wrapper, so the
    // chosen adapter's callbacks reach that wrapper.
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXAppOpenAdapterListener,
        deadlineEnforced: () -> Boolean,
    ): CloudXAppOpenAdapter {
        val adNetwork = bidContext.bid.adNetwork

        val appOpenFactory = appOpenFactoryFor(adNetwork)
        return when {
            // CloudX is excluded even if an App Open factory were registered for it, so CloudX
            // bids always go through the interstitial renderer below.
            adNetwork != AdNetwork.CloudX && appOpenFactory != null -> {
                appOpenFactory.create(
                    AdapterParamsFactory.createAppOpenParams(
                        context = appContext,
                        adUnitId = bidContext.adUnitId,
                        adm = bidContext.bid.adm,
                        serverExtras = bidContext.bid.adapterExtras,
                        localExtras = emptyMap(),
                        listener = listener,
                        component = "${adNetwork}AppOpenAdapter",
                    )
                )
            }

            else -> {
                // The App Open listener is converted to an interstitial listener so the
                // interstitial adapter can report back through it. The result is then wrapped so
                // callers still see a CloudXAppOpenAdapter.
                val interstitial = createInterstitialAdapter(
                    bidContext = bidContext,
                    adUnitName = adUnitName,
                    listener = listener.asInterstitialAdapterListener(),
                    deadlineEnforced = deadlineEnforced,
                )
                InterstitialBackedAppOpenAdapter(interstitial)
            }
        }
    }

    // CloudX bids are rendered by the SDK's own interstitial renderer. Every other network goes
    // through the interstitial fallback factory.
    private fun createInterstitialAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXInterstitialAdapterListener,
        deadlineEnforced: () -> Boolean,
    ): CloudXInterstitialAdapter = when (bidContext.bid.adNetwork) {
        // requireNotNull throws IllegalArgumentException if a CloudX bid arrives without
        // creativeType. TTL, receive time and deadlineEnforced are forwarded so the renderer can
        // apply the same freshness rule as the wrapper. Renderer telemetry is tagged with the
        // AppOpen type name.
        AdNetwork.CloudX -> {
            adapterFactories.renderer.interstitial.create(
                context = appContext,
                adm = bidContext.bid.adm,
                listener = listener,
                creativeType = requireNotNull(bidContext.bid.creativeType) {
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
                        adType = AdType.AppOpen.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                ),
                bidId = bidContext.bid.id,
                adomain = bidContext.bid.adomain,
            )
        }

        else -> {
            // The params are built before the factory lookup. The component name is the network's
            // string form followed by "InterstitialAdapter".
            val adapterParams = AdapterParamsFactory.createInterstitialParams(
                context = appContext,
                adUnitId = bidContext.adUnitId,
                adm = bidContext.bid.adm,
                serverExtras = bidContext.bid.adapterExtras,
                localExtras = emptyMap(),
                listener = listener,
                component = "${bidContext.bid.adNetwork}InterstitialAdapter",
            )
            // If no interstitial factory is registered, or the network is not App Open-capable,
            // this returns a FailedInterstitialAdapter instead of throwing. That adapter holds the
            // listener and an INTERNAL_ERROR naming the network.
            interstitialFallbackFactoryFor(bidContext.bid.adNetwork)?.create(adapterParams)
                ?: FailedInterstitialAdapter(
                    listener = listener,
                    error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                        "No App Open-capable adapter for network ${bidContext.bid.adNetwork.networkName}",
                    ),
                )
        }
    }

    // Passed by reference to each OrchestratorAdLoader. It fixes the type to AppOpen and shares
    // this factory's trackers, impression registry (which may be null) and realized-price feed.
    private fun createMediatorAdLifecycleTracker(
        attemptContext: TelemetryAuctionContext,
        mediatorAttemptPayload: String,
        orchestrationOutcome: OrchestrationOutcome,
    ): MediatorAdLifecycleTracker = MediatorAdLifecycleTracker(
        attemptContext = attemptContext,
        adType = AdType.AppOpen,
        sessionMetricsTracker = sessionMetricsTracker,
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        orchestratorImpressionRegistry = orchestratorImpressionRegistry,
        mediatorAttemptPayload = mediatorAttemptPayload,
        orchestrationOutcome = orchestrationOutcome,
        realizedPriceFeed = realizedPriceFeed,
    )

    // Returns a factory only when two conditions hold: an interstitial factory is registered for
    // the network, and supportsAppOpen(network) is true. Otherwise it returns null.
    private fun interstitialFallbackFactoryFor(
        network: AdNetwork,
    ): CloudXInterstitialAdapterFactory? {
        // An unregistered network returns null here, before the App Open capability check runs.
        val factory = adapterFactories.interstitials[network]
            ?: return null
        return factory.takeIf {
            adapterFactories.supportsAppOpen(network)
        }
    }

    /**
     * True when the bid's network can be rendered as an App Open ad: CloudX itself, a registered
     * App Open adapter factory, or an App Open-capable interstitial fallback.
     */
    internal fun hasAdapterFor(bid: Bid): Boolean = when {
        // A registered App Open factory is enough even for networks that also have an interstitial
        // factory.
        bid.adNetwork == AdNetwork.CloudX -> true // CloudX renders its own creative
        appOpenFactoryFor(bid.adNetwork) != null -> true
        // Third-party networks may fall back to an App Open-capable interstitial adapter.
        interstitialFallbackFactoryFor(bid.adNetwork) != null -> true
        else -> false
    }

    // Each load() builds a brand-new coordinator, adapter loader and router with empty publisher
    // extras, so no state carries over between preloads or from the manager's own pipeline.
    private fun registerPreloadLoader(adUnit: Config.AdUnit.AppOpen, adType: AdType) {
        val preloadLoader = object : PreloadLoader {
            override suspend fun load(): PreloadOutcome {
                val coordinator = buildAuctionCoordinator(adUnit, adType) { emptyMap() }
                val cxAdLoader = buildAdLoader(adUnit, adType, coordinator)
                val adLoader = createAdLoader(adUnit, cxAdLoader) { emptyMap() }
                // A Failure result becomes PreloadOutcome.Failed with no further work.
                return when (val result = adLoader.load()) {
                    is CXResult.Success -> {
                        val loaded = result.value
                        // A success that has no telemetry or no auction context cannot fill a
                        // FillEntry, so it is reported as Failed.
                        val telemetry = loaded.telemetry ?: return PreloadOutcome.Failed
                        val auction = telemetry.auction ?: return PreloadOutcome.Failed
                        // A load that is no longer depositable is released and recorded as expired.
                        val deadline = (loaded.wrapper as AppOpenWrapper).deadline
                        // A wrapper without a deadline passes a null remaining time into
                        // preloadDepositDecision.
                        val depositDecision = preloadDepositDecision(deadline?.remainingMs())
                        if (depositDecision !is PreloadDepositDecision.Deposit) {
                            // The expiry is tracked before release so the telemetry is recorded
                            // while the loaded ad is still held.
                            adLoader.trackExpiry(telemetry, TelemetryMetric.AdExpired.Source.LoadPastDeadline)
                            adLoader.release(loaded)
                            return PreloadOutcome.Failed
                        }
                        // createdAt is taken at deposit time from the same elapsed-realtime clock
                        // used for freshness. ttlMs and bidDeadlineBinding come from the deposit
                        // decision. winningBidderWireName is read from this preload's own loader,
                        // which just ran the auction. source is always "preload".
                        PreloadOutcome.Loaded(
                            FillEntry.Loaded(
                                wrapper = loaded.wrapper as AppOpenWrapper,
                                auctionContext = auction,
                                auctionPayload = telemetry.auctionPayload,
                                bidPayload = (loaded.wrapper as AppOpenWrapper).bidPayload,
                                auctionId = auction.auctionId,
                                createdAt = timeProvider.elapsedRealtime(),
                                ttlMs = depositDecision.ttlMs,
                                source = "preload",
                                bidDeadlineBinding = depositDecision.bidDeadlineBinding,
                                winningBidderWireName = adLoader.lastAuctionSnapshot.winningBidderWireName,
                                mediatorAttemptPayload = telemetry.mediatorAttemptPayload,
                                origin = telemetry.origin,
                                adType = adType,
                                fillOrigin = loaded.origin,
                            ),
                        )
                    }
                    is CXResult.Failure -> PreloadOutcome.Failed
                }
            }
        }
        // The loader is registered under the ad unit id. Each createAppOpenManager call registers
        // a newly built loader for that id through setPreloadLoader.
        AdUnitCoordinators.forAdUnit(adUnit.id).setPreloadLoader(preloadLoader)
    }

    // The build order is fixed by dependency: coordinator, then adapter loader, then router. The
    // preload loader is registered before the manager is returned. Publisher extras feed the bid
    // requests, the live settings and every later pipeline.
    fun createAppOpenManager(
        adUnit: Config.AdUnit.AppOpen,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): AppOpenManager {
        val adType = AdType.AppOpen
        val coordinator = buildAuctionCoordinator(adUnit, adType, pubBidRequestExtrasProvider)
        val cxAdLoader = buildAdLoader(adUnit, adType, coordinator)
        val loader = createAdLoader(adUnit, cxAdLoader, pubBidRequestExtrasProvider)
        // Live settings are read from configStore for this unit, with preloading allowed for App
        // Open.
        val liveSettings = AdUnitLiveSettings.reader(
            configStore = configStore,
            adUnit = adUnit,
            preloadAllowed = true,
            publisherExtrasProvider = pubBidRequestExtrasProvider,
        )
        registerPreloadLoader(adUnit, adType)
        // Each manager gets its own broadcast fill-source notifier. sdkAdLoaderFactory rebuilds a
        // full pipeline on each call. Unlike the preload loader, it keeps the publisher extras
        // provider.
        return AppOpenManager(
            adUnitId = adUnit.id,
            adLoader = loader,
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            liveSettings = liveSettings,
            sdkAdLoaderFactory = {
                val coordinator = buildAuctionCoordinator(
                    adUnit,
                    adType,
                    pubBidRequestExtrasProvider
                )
                val cxAdLoader = buildAdLoader(adUnit, adType, coordinator)
                createAdLoader(adUnit, cxAdLoader, pubBidRequestExtrasProvider)
            },
            publisherExtrasProvider = pubBidRequestExtrasProvider,
        )
    }

}
