/*
 * Builds a native ad manager for each native ad unit and decides which adapter renders a won bid.
 * createNativeManager stacks its layers in order: a bid API feeds an AuctionCoordinator, a
 * CXAdLoader uses that coordinator and turns each winning BidContext into a NativeAdapterWrapper,
 * and a LoadPlanRouter over that loader can build an OrchestratorAdLoader that reuses the same
 * CXAdLoader. NativeManager receives the router as its loader. createAdapter and hasAdapterFor
 * follow one rule: CloudX bids use the SDK's own renderer, and every other network needs a
 * registered native factory.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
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
import io.cloudx.sdk.internal.mediator.MediatorNativeWrapperFactory
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.mediator.OrchestratorAdLoader
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/**
 * Per-SDK-session factory that wires [NativeManager] with all
 * infrastructure dependencies.
 */
internal class NativeManagerFactory(
    context: Context,
    private val appKey: String,
    private val configStore: ConfigStore,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    private val currentAdapterInitFailed: (AdNetwork) -> Boolean = { false },
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.None,
    mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    /**
     * Orchestrator observer registry; passed through to [MediatorAdLifecycleTracker].
     */
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,
) {

    // The Application context is held for the factory's lifetime. The bid API, adapters, mediator
    // wrapper factory and fill notifier all receive it rather than the caller's context, so
    // building the factory from an Activity does not keep that Activity alive.
    private val appContext = context.applicationContext

    // One mediator wrapper factory is shared by every manager this factory creates. Per-unit
    // values such as the ad unit id, attempt, tracker, placement and custom data are passed on
    // each create call instead.
    private val mediatorWrapperFactory = MediatorNativeWrapperFactory(
        context = appContext,
        factories = mediatorFactories,
        timeProvider = timeProvider,
    )

    // Returns null when no adapter module registered a native factory for the network. Both
    // createAdapter and hasAdapterFor treat that null as "cannot render".
    private fun nativeFactoryFor(network: AdNetwork): CloudXNativeAdAdapterFactory? =
        adapterFactories.nativeAds[network]

    /**
     * Creates the native ad adapter for the bid: CloudX bids use the SDK's own
     * renderer, other networks the factory registered for them. The adapter is
     * given the Application context so it does not retain an Activity.
     */
    internal fun createAdapter(
        bidContext: BidContext,
        localExtras: Map<String, Any>,
        listener: CloudXNativeAdAdapterListener,
    ): CloudXNativeAdAdapter {
        // The CloudX branch returns before any factory lookup, so a missing CloudX entry in
        // nativeAds never matters.
        val bid = bidContext.bid
        // CloudX bids are rendered by the SDK itself; no adapter factory is registered for them.
        if (bid.adNetwork == AdNetwork.CloudX) {
            // A CloudX bid without a creativeType throws IllegalArgumentException here. The
            // message assumes such bids were already dropped when the response was parsed.
            val creativeType = requireNotNull(bid.creativeType) {
                "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
            }
            // Only NATIVE creatives can render on a native placement. A CloudX bid carrying any
            // other creative type makes check throw IllegalStateException, so that bid fails
            // instead of showing a mismatched creative.
            val renderable = creativeType == CreativeType.NATIVE
            check(renderable) {
                "CloudX ${creativeType.name} creative on a native placement -- not renderable"
            }

            // The renderer adapter gets the raw adm markup. Its telemetry context is built from
            // the bid, the auction id, the native type name and the auction payload, which ties
            // render metrics to the auction that produced them.
            return CloudXRendererNativeAdapter(
                context = appContext,
                adm = bid.adm,
                listener = listener,
                logger = CXLogger.forAdUnit("CloudXRendererNative", bidContext.adUnitId),
                rendererTelemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker,
                    buildRendererTelemetryContext(bid, bidContext.auctionId, AdType.Native.name, bidContext.auctionPayload),
                ),
            )
        }
        // This point is reached only for non-CloudX networks. A missing factory throws
        // IllegalStateException, and hasAdapterFor is passed to CXAdLoader as hasAdapter so this
        // case can be checked before loading.
        val factory = nativeFactoryFor(bid.adNetwork) ?: error(
            "No native ad adapter factory registered for '${bid.adNetwork.networkName}'. " +
                "Ensure the ${bid.adNetwork.networkName} adapter module is included as a dependency " +
                "and registers a native ad factory.",
        )
        // A third-party adapter receives the bid's adapter extras as server extras, plus the local
        // extras given by the caller. The component label is the network's string form followed by
        // "NativeAdapter".
        return factory.create(
            AdapterParamsFactory.createNativeParams(
                context = appContext,
                adUnitId = bidContext.adUnitId,
                adm = bidContext.bid.adm,
                serverExtras = bidContext.bid.adapterExtras,
                localExtras = localExtras,
                listener = listener,
                component = "${bidContext.bid.adNetwork}NativeAdapter",
            ),
        )
    }

    /** Returns true if this SDK build can render the given bid — i.e. a CloudX bid (own renderer) or an adapter is registered for its network. */
    internal fun hasAdapterFor(bid: Bid): Boolean =
        bid.adNetwork == AdNetwork.CloudX || nativeFactoryFor(bid.adNetwork) != null

    /**
     * Creates a [NativeManager] for the given ad unit config.
     */
    fun createNativeManager(
        adUnit: Config.AdUnit.Native,
        placementProvider: () -> String?,
        customDataProvider: () -> String?,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
        adapterLocalExtrasProvider: () -> Map<String, Any>,
    ): NativeManager {
        val adType = AdType.Native
        // Each call builds a bid API scoped to this ad unit, and auction config signals from it go
        // to the shared configSignalSink.
        val bidApi = createBidApi(appContext, configStore, adUnit, eventTelemetryTracker, configSignalSink)
        // The snapshot lambda rereads configStore each time it is invoked, so auctions see the
        // current load settings for this unit rather than those captured at creation.
        val coordinator = AuctionCoordinator(
            appKey,
            adUnit.id,
            adUnit.name,
            adType,
            bidSignalsProvider,
            pubBidRequestExtrasProvider,
            bidApi = bidApi,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
            loadSnapshotProvider = { AuctionLoadSnapshot.from(configStore, adUnit.id, AdType.Native) },
        )
        // Both timeouts come from the ad unit config as milliseconds widened to Long. The trailing
        // lambda maps a BidContext to a LoadedAd and is where each bid gets its own wrapper and
        // tracker.
        val cxAdLoader = CXAdLoader<NativeWrapper>(
            adUnit.id,
            adUnit.name,
            coordinator,
            adUnit.adapterLoadTimeoutMillis.toLong(),
            eventTelemetryTracker,
            metricsTelemetryTracker,
            adType,
            sessionMetricsTracker,
            { bidContext: BidContext ->
                val ad = bidContext.toCloudXAd(adType.toCloudXAdFormat(), placementProvider())
                // Each bid gets its own lifecycle tracker built from its tracking context, so
                // lifecycle events are attributed to that bid. realizedPriceFeed is passed through
                // and may be null.
                val tracker = AdLifecycleTracker(
                    bidContext.toAdLifecycleTrackingContext(),
                    sessionMetricsTracker,
                    eventTelemetryTracker,
                    metricsTelemetryTracker,
                    realizedPriceFeed,
                )
                // The wrapper is given whether the bid is CloudX, the bid's TTL and its receipt
                // time for expiry checks against timeProvider. The adapter is built only when the
                // wrapper invokes the lambda with its listener, and local extras are read at that
                // moment.
                val wrapper = NativeAdapterWrapper(
                    ad,
                    tracker,
                    bidContext.bidPayload,
                    bidContext.bid.adNetwork == AdNetwork.CloudX,
                    bidContext.bid.effectiveTtl,
                    bidContext.bidReceivedAtElapsedRealtime,
                    timeProvider,
                    { listener: CloudXNativeAdAdapterListener ->
                        createAdapter(bidContext, adapterLocalExtrasProvider(), listener)
                    },
                )
                // The same CloudXAd value is stored beside the wrapper, so the loaded result and
                // the wrapper describe the ad identically.
                LoadedAd<NativeWrapper>(wrapper, ad)
            },
            currentAdapterInitFailed = currentAdapterInitFailed,
            hasAdapter = this::hasAdapterFor,
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
            adLoadFallbackTimeoutMillis = adUnit.adLoadFallbackTimeoutMillis.toLong(),
        )
        // The router chooses between the plain CXAdLoader and an orchestrator loader using
        // adUnit.loadPlan and a fresh config snapshot. Orchestrator loaders share the same
        // cxAdLoader, and placement and custom data are read each time a mediator wrapper is
        // created.
        val router = LoadPlanRouter(
            cxAdLoader,
            { AuctionLoadSnapshot.from(configStore, adUnit.id, adType) },
            // Builds the orchestrator loader for a given load plan.
            { plan: Config.LoadPlan ->
                OrchestratorAdLoader(
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    adType = adType,
                    loadPlan = plan,
                    cxAdLoader = cxAdLoader,
                    createMediatorWrapper = { attempt: Config.MediatorAttempt, tracker: MediatorAdLifecycleTracker ->
                        mediatorWrapperFactory.create(adUnit.id, attempt, tracker, placementProvider(), customDataProvider())
                    },
                    createMediatorAdLifecycleTracker = { ctx: TelemetryAuctionContext, payload: String, outcome: OrchestrationOutcome ->
                        MediatorAdLifecycleTracker(
                            attemptContext = ctx,
                            adType = adType,
                            sessionMetricsTracker = sessionMetricsTracker,
                            eventTelemetryTracker = eventTelemetryTracker,
                            metricsTelemetryTracker = metricsTelemetryTracker,
                            orchestratorImpressionRegistry = orchestratorImpressionRegistry,
                            mediatorAttemptPayload = payload,
                            orchestrationOutcome = outcome,
                            realizedPriceFeed = realizedPriceFeed,
                        )
                    },
                    eventTelemetryTracker = eventTelemetryTracker,
                    timeProvider = timeProvider,
                    publisherExtrasProvider = pubBidRequestExtrasProvider,
                    loadSnapshotProvider = { AuctionLoadSnapshot.from(configStore, adUnit.id, adType) },
                )
            },
            adUnit.loadPlan,
        )
        // The manager loads through the router rather than through cxAdLoader directly. Live
        // settings are read from configStore, and each manager gets its own
        // BroadcastFillSourceNotifier on the Application context.
        return NativeManager(
            adUnitId = adUnit.id,
            adLoader = router,
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            liveSettings = AdUnitLiveSettings.reader(configStore, adUnit, false),
            publisherExtrasProvider = pubBidRequestExtrasProvider,
        )
    }
}
