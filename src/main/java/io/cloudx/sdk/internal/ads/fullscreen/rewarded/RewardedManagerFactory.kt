/*
 * Builds the rewarded-ad stack for an ad unit and returns it as a CloudXRewardedAd.
 * createRewardedManager pairs a fresh AuctionCoordinator with a CXAdLoader and wraps that in a
 * LoadPlanRouter, which can hand loads to a mediator OrchestratorAdLoader. It also registers a
 * preload loader and hands the live settings reader to RewardedManager. Each winning bid passes
 * through createLoadedAd into a RewardedAdapterWrapper that holds a bid-TTL freshness object and a
 * deferred adapter builder. That builder sends CloudX bids to the renderer factory and any other
 * network to its registered rewarded adapter factory.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.content.Context

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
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
import io.cloudx.sdk.internal.bid.createBidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.common.service.TimeProviderService as createTimeProviderService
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
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult

/**
 * Holds the shared services handed to every coordinator, loader and tracker built here. The
 * adapter readiness callbacks default to treating every network as ready and never failed, and
 * most optional collaborators default to null.
 */
internal class RewardedManagerFactory(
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
    /** Fill-dedup registry handed to mediator lifecycle trackers; may be null. */
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,
    private val timeProvider: TimeProviderService = createTimeProviderService(),
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.None,
) {

    // Stored as the application context, so the bid APIs, adapters, mediator wrappers and
    // broadcast notifiers built here are given that context rather than the caller's.
    private val appContext = context.applicationContext

    // One mediator wrapper factory serves every ad unit this factory builds; orchestrators call
    // createRewarded on it once per mediator attempt.
    private val mediatorWrapperFactory = MediatorFullscreenWrapperFactory(appContext, mediatorFactories)

    // Builds the auction-driven loader around a given coordinator. A winning bid becomes a
    // LoadedAd through createLoadedAd, and hasAdapterFor is passed as the check for whether a
    // bid's network can be served. The config revision is read from the initial config's bidder
    // init data, and both timeouts are widened to Long from the ad unit config.
    private fun buildAdLoader(
        adUnit: Config.AdUnit.Rewarded,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator,
    ): CXAdLoader<RewardedWrapper> =
        CXAdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            sessionMetricsTracker = sessionMetricsTracker,
            createAdapter = { ctx -> createLoadedAd(adUnit, ctx) },
            // Config revision from the bidder's init data, if any.
            currentAdapterConfigRevision = { bidder ->
                configStore.initial.config.bidders[bidder]?.initData?.getString("configRevision")
            },
            currentAdapterReady = currentAdapterReady,
            currentAdapterInitFailed = currentAdapterInitFailed,
            hasAdapter = ::hasAdapterFor,
            waterfallStartCoordinator = waterfallStartCoordinator,
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
            adLoadFallbackTimeoutMillis = adUnit.adLoadFallbackTimeoutMillis.toLong(),
        )

    // Each call creates a new coordinator with its own bid API from createBidApi. The snapshot
    // provider rebuilds an AuctionLoadSnapshot from configStore each time it is invoked, instead
    // of capturing one snapshot when the coordinator is built.
    private fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): AuctionCoordinator =
        AuctionCoordinator(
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
            loadSnapshotProvider = {
                AuctionLoadSnapshot.from(
                    store = configStore,
                    adUnitId = adUnit.id,
                    adType = adType,
                )
            },
        )

    // Wraps the auction loader in a LoadPlanRouter that starts from the ad unit's configured
    // loadPlan. orchestratorFor builds an OrchestratorAdLoader for a given plan and reuses the
    // same cxAdLoader, so auction loads and mediator attempts share one loader instance. The ad
    // type is fixed to Rewarded here, whatever type the cxAdLoader was built with.
    private fun createAdLoader(
        adUnit: Config.AdUnit.Rewarded,
        cxAdLoader: CXAdLoader<RewardedWrapper>,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): AdLoader<RewardedWrapper> =
        LoadPlanRouter(
            cxAdLoader = cxAdLoader,
            loadSnapshotProvider = {
                AuctionLoadSnapshot.from(
                    store = configStore,
                    adUnitId = adUnit.id,
                    adType = AdType.Rewarded,
                )
            },
            orchestratorFor = { loadPlan ->
                OrchestratorAdLoader(
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    adType = AdType.Rewarded,
                    loadPlan = loadPlan,
                    cxAdLoader = cxAdLoader,
                    createMediatorWrapper = { attempt, adLifecycleTracker ->
                        mediatorWrapperFactory.createRewarded(
                            adUnit.id,
                            attempt,
                            adLifecycleTracker,
                        )
                    },
                    createMediatorAdLifecycleTracker = ::createMediatorAdLifecycleTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    timeProvider = timeProvider,
                    publisherExtrasProvider = pubBidRequestExtrasProvider,
                    loadSnapshotProvider = { AuctionLoadSnapshot.from(configStore, adUnit.id, AdType.Rewarded) },
                )
            },
            initialPlan = adUnit.loadPlan,
        )

    // Builds the network adapter for a single bid. CloudX bids go to the renderer along with the
    // bid TTL, receipt time and the deadline check. Every other network gets params from
    // AdapterParamsFactory and then goes through its registered factory.
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        // Whether the bid deadline is currently enforced for this ad.
        deadlineEnforced: () -> Boolean,
    ): CloudXRewardedAdapter {
        // CloudX bids are rendered from their adm by the renderer factory, so no per-network
        // factory lookup is made for them.
        if (bidContext.bid.adNetwork == AdNetwork.CloudX) {
            // requireNotNull throws IllegalArgumentException when creativeType is null, so such a
            // bid fails adapter creation instead of reaching the renderer.
            val creativeType = requireNotNull(bidContext.bid.creativeType) {
                "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
            }
            // The telemetry context ties renderer metrics to this bid, its auction id and its
            // auction payload, with the ad type given as the Rewarded enum name.
            return adapterFactories.renderer.rewarded.create(
                context = appContext,
                adm = bidContext.bid.adm,
                reward = reward,
                listener = listener,
                creativeType = creativeType,
                playerConfig = bidContext.bid.playerConfig,
                bidTtlSeconds = bidContext.bid.effectiveTtl,
                bidReceivedAtElapsedRealtime = bidContext.bidReceivedAtElapsedRealtime,
                deadlineEnforced = deadlineEnforced,
                telemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bid = bidContext.bid,
                        auctionId = bidContext.auctionId,
                        adType = AdType.Rewarded.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                ),
                bidId = bidContext.bid.id,
                adomain = bidContext.bid.adomain,
            )
        }
        // localExtras carries only the reward-on-grant flag, read from configStore.initial. The
        // component name is the network's string form plus a suffix, so a network that prints as
        // Foo gives FooRewardedAdapter.
        val adapterParams = AdapterParamsFactory.createRewardedParams(
            context = appContext,
            adUnitId = bidContext.adUnitId,
            adm = bidContext.bid.adm,
            serverExtras = bidContext.bid.adapterExtras,
            localExtras = mapOf(
                KEY_REWARD_ON_GRANT to configStore.initial.config.rewardOnGrantEnabled,
            ),
            reward = reward,
            listener = listener,
            component = "${bidContext.bid.adNetwork}RewardedAdapter",
        )
        // Throws IllegalArgumentException when no rewarded factory is registered for the network.
        // hasAdapterFor reports false for the same networks and is the check handed to CXAdLoader.
        val factory = requireNotNull(rewardedFactoryFor(bidContext.bid.adNetwork)) {
            "No rewarded adapter for ${bidContext.bid.adNetwork}"
        }
        return factory.create(adapterParams)
    }

    // Pairs a new auction coordinator with a new CXAdLoader. It runs once in createRewardedManager
    // and again on every sdkAdLoaderFactory call, so every loader it produces has its own
    // coordinator and bid API.
    private fun createCXAdLoader(
        adUnit: Config.AdUnit.Rewarded,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): CXAdLoader<RewardedWrapper> =
        AdType.Rewarded.let { adType ->
            val auctionCoordinator = buildAuctionCoordinator(
                adUnit = adUnit,
                adType = adType,
                pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            )
            buildAdLoader(adUnit, adType, auctionCoordinator)
        }

    // Turns a bid into a loaded ad and defers adapter creation to the createRewardedAdapter
    // lambda, which the wrapper invokes with its own listener. Only CloudX fills are marked
    // transferable, and a bid context without a start gate gets a fresh NetworkRequestStartGate.
    // The adapter's reward is read from the current config when the lambda runs. It falls back to
    // the reward of the adUnit passed here if the current config has no rewarded unit with that
    // id.
    internal fun createLoadedAd(adUnit: Config.AdUnit.Rewarded, bidContext: BidContext): LoadedAd<RewardedWrapper> {
        // The wrapper and the returned LoadedAd both receive this same CloudXAd instance.
        val cloudXAd = bidContext.toCloudXAd(CloudXAdFormat.REWARDED)
        // Freshness is built from the bid's effective TTL and its receipt time on the
        // elapsed-realtime clock, measured through the injected time provider.
        val deadline = FullscreenAdFreshness(
            bidContext.bid.effectiveTtl,
            bidContext.bidReceivedAtElapsedRealtime,
            timeProvider = timeProvider,
        )
        // The same freshness object is handed to the wrapper and backs the adapter's deadline check.
        val wrapper = RewardedAdapterWrapper(
            ad = cloudXAd,
            adLifecycleTracker = AdLifecycleTracker(
                context = bidContext.toAdLifecycleTrackingContext(),
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                realizedPriceFeed = realizedPriceFeed,
            ),
            bidPayload = bidContext.bid.bidPayload,
            transferable = bidContext.bid.adNetwork == AdNetwork.CloudX,
            freshness = deadline,
            networkRequestStartGate = bidContext.networkRequestStartGate ?: NetworkRequestStartGate(),
            rewardProvider = { currentReward(configStore, adUnit.id) },
            createRewardedAdapter = { listener ->
                createAdapter(
                    bidContext = bidContext,
                    adUnitName = bidContext.adUnitName,
                    reward = currentReward(configStore, adUnit.id) ?: adUnit.reward,
                    listener = listener,
                    deadlineEnforced = deadline::isEnforced,
                )
            },
        )
        return LoadedAd(wrapper = wrapper, ad = cloudXAd)
    }

    /**
     * Lifecycle tracker for ads shown through the mediator cascade, built from the mediator attempt context.
     */
    private fun createMediatorAdLifecycleTracker(
        attemptContext: TelemetryAuctionContext,
        mediatorAttemptPayload: String,
        orchestrationOutcome: OrchestrationOutcome,
    ): MediatorAdLifecycleTracker =
        MediatorAdLifecycleTracker(
            attemptContext = attemptContext,
            adType = AdType.Rewarded,
            sessionMetricsTracker = sessionMetricsTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            orchestratorImpressionRegistry = orchestratorImpressionRegistry,
            mediatorAttemptPayload = mediatorAttemptPayload,
            orchestrationOutcome = orchestrationOutcome,
            realizedPriceFeed = realizedPriceFeed,
        )

    /**
     * Registers a preload loader for the ad unit. Each preload runs its own auction and deposits
     * the fill if its bid deadline still allows it.
     */
    private fun registerPreloadLoader(adUnit: Config.AdUnit.Rewarded, adType: AdType) {
        // Sets the preload loader on the per-ad-unit coordinator keyed by adUnit.id. Each
        // createRewardedManager call for that id calls setPreloadLoader again.
        AdUnitCoordinators.forAdUnit(adUnit.id).setPreloadLoader(
            object : PreloadLoader {
                override suspend fun load(): PreloadOutcome {
                    // Every preload builds its own coordinator, CXAdLoader and router, with empty
                    // publisher extras. As a result, preloads share no auction objects with the
                    // manager's loaders and send no publisher extras.
                    val preloadAuctionCoordinator = buildAuctionCoordinator(
                        adUnit = adUnit,
                        adType = adType,
                        pubBidRequestExtrasProvider = { emptyMap() },
                    )
                    val preloadCxAdLoader = buildAdLoader(
                        adUnit = adUnit,
                        adType = adType,
                        auctionCoordinator = preloadAuctionCoordinator,
                    )
                    val preloadAdLoader = createAdLoader(
                        adUnit,
                        preloadCxAdLoader,
                    ) { emptyMap() }
                    // Any result other than CXResult.Success maps straight to
                    // PreloadOutcome.Failed.
                    return when (val result = preloadAdLoader.load()) {
                        is CXResult.Success -> {
                            val loaded = result.value
                            val auction = loaded.telemetry?.auction
                            // A FillEntry needs the auction context and its id, so a success
                            // without auction telemetry is reported as Failed rather than
                            // deposited.
                            if (auction == null) {
                                PreloadOutcome.Failed
                            } else {
                                // Deposit only while the bid deadline leaves room; otherwise expire and release.
                                val loadedWrapper = loaded.wrapper
                                // remainingMs is null when the wrapper has no deadline.
                                // preloadDepositDecision receives that value as it is and chooses
                                // between depositing and dropping.
                                val decision = preloadDepositDecision(loadedWrapper.deadline?.remainingMs())
                                if (decision is PreloadDepositDecision.Deposit) {
                                    // createdAt comes from the same time provider that backs the
                                    // freshness check, while ttlMs and bidDeadlineBinding come
                                    // from the decision rather than directly from the bid. Missing
                                    // auction and mediator attempt payloads become empty strings.
                                    PreloadOutcome.Loaded(
                                        FillEntry.Loaded(
                                            wrapper = loadedWrapper,
                                            auctionContext = auction,
                                            auctionPayload = loaded.telemetry?.auctionPayload.orEmpty(),
                                            bidPayload = loadedWrapper.bidPayload,
                                            auctionId = auction.auctionId,
                                            createdAt = timeProvider.elapsedRealtime(),
                                            ttlMs = decision.ttlMs,
                                            source = "preload",
                                            bidDeadlineBinding = decision.bidDeadlineBinding,
                                            mediatorAttemptPayload = loaded.telemetry?.mediatorAttemptPayload.orEmpty(),
                                            origin = loaded.telemetry?.origin,
                                            winningBidderWireName = preloadAdLoader.lastAuctionSnapshot.winningBidderWireName,
                                            adType = adType,
                                            fillOrigin = loaded.origin,
                                        ),
                                    )
                                } else {
                                    // The fill is recorded as expired with the LoadPastDeadline
                                    // source before it is released, so a fill that is dropped
                                    // still shows in telemetry.
                                    preloadAdLoader.trackExpiry(
                                        loaded.telemetry,
                                        TelemetryMetric.AdExpired.Source.LoadPastDeadline,
                                    )
                                    // The fill is released through the same loader that produced
                                    // it, and only then is Failed returned.
                                    preloadAdLoader.release(loaded)
                                    PreloadOutcome.Failed
                                }
                            }
                        }

                        else -> PreloadOutcome.Failed
                    }
                }
            },
        )
    }

    // The safe cast means a registered entry that is not a CloudXRewardedAdapterFactory is treated
    // the same as no entry.
    private fun rewardedFactoryFor(network: AdNetwork): CloudXRewardedAdapterFactory? =
        adapterFactories.rewardedAds[network] as? CloudXRewardedAdapterFactory

    // Builds the public rewarded ad for one ad unit. The primary loader stack and the live
    // settings reader are built first, and the preload loader is registered before the manager is
    // returned. sdkAdLoaderFactory builds a fresh loader stack, with a new coordinator, each time
    // it is invoked, separate from adLoader.
    fun createRewardedManager(
        adUnit: Config.AdUnit.Rewarded,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): CloudXRewardedAd {
        val cxAdLoader = createCXAdLoader(adUnit, pubBidRequestExtrasProvider)
        val adLoader = createAdLoader(adUnit, cxAdLoader, pubBidRequestExtrasProvider)
        // Preloading is always allowed for rewarded units. The reader gets the same publisher
        // extras provider as the loaders.
        val easBiddingProvider = AdUnitLiveSettings.reader(
            configStore = configStore,
            adUnit = adUnit,
            preloadAllowed = true,
            publisherExtrasProvider = pubBidRequestExtrasProvider,
        )
        registerPreloadLoader(adUnit, AdType.Rewarded)
        // Each manager gets its own BroadcastFillSourceNotifier on the application context.
        return RewardedManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            liveSettings = easBiddingProvider,
            sdkAdLoaderFactory = {
                createAdLoader(adUnit, createCXAdLoader(adUnit, pubBidRequestExtrasProvider), pubBidRequestExtrasProvider)
            },
            publisherExtrasProvider = pubBidRequestExtrasProvider,
        )
    }

    // CloudX bids always count as supported because the renderer serves them. A bid from any other
    // network counts only if rewardedFactoryFor finds a factory of the right type.
    internal fun hasAdapterFor(bid: Bid): Boolean =
        bid.adNetwork == AdNetwork.CloudX || rewardedFactoryFor(bid.adNetwork) != null

    // currentReward reads configStore.current on each call, so adapters built later pick up a
    // reward change once the current config differs from the initial one. The value sent under
    // KEY_REWARD_ON_GRANT is still taken from configStore.initial.
    companion object {
        // Toggle key passed to rewarded adapters.
        const val KEY_REWARD_ON_GRANT = "cloudx_reward_on_grant"

        /** Reward of the ad unit in the current config, or null if it is missing or not rewarded. */
        fun currentReward(configStore: ConfigStore, adUnitId: String): CloudXReward? =
            (configStore.current.config.adUnits[adUnitId] as? Config.AdUnit.Rewarded)?.reward
    }
}
