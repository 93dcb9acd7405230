/*
 * Builds the banner and other ad-view managers for an ad unit by assembling a chain of bidding,
 * loading and routing objects. `createAdViewManager` makes a per-unit `BidApi` and feeds it to an
 * `AuctionCoordinator`. That coordinator drives a `CXAdLoader`, which a `LoadPlanRouter` wraps
 * together with on-demand orchestrator loaders, and the router becomes the loader of the returned
 * `AdViewManager`. For each winning bid the loader builds a wrapper whose real adapter is created
 * later by `createAdapter`. `createAdapter` picks the CloudX renderer, a native-to-banner bridge
 * or a network banner factory. `hasAdapterFor` tells the loader ahead of time whether such an
 * adapter can exist for a bid.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.size
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.nativead.CloudXRendererNativeAdapter
import io.cloudx.sdk.internal.ads.nativead.CloudXRendererNativeAdapterFactory
import io.cloudx.sdk.internal.bid.AuctionConfigSignalSink
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.OpenRtbMarkupType
import io.cloudx.sdk.internal.bid.createBidApi
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.mediator.LoadPlanRouter
import io.cloudx.sdk.internal.mediator.MediatorAdLifecycleTracker
import io.cloudx.sdk.internal.mediator.MediatorAdViewWrapperFactory
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.OrchestratorAdLoader
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import kotlin.collections.emptyMap
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the shared app-wide dependencies, such as config store, adapter factories, trackers and
 * adapter-readiness callbacks, so each call to `createAdViewManager` only needs per-unit and
 * per-view inputs. The trackers and realized price feed are `internal` because the companion
 * builder reads them from a passed-in instance.
 */
internal class AdViewManagerFactory(
    private val appKey: String,
    private val configStore: ConfigStore,
    private val adapterFactories: AdapterFactories,
    internal val sessionMetricsTracker: SessionMetricsTracker,
    internal val eventTelemetryTracker: EventTelemetryTracker,
    internal val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidTokenRefiller: BidTokenRefiller?,
    /** Forwarded to the ad lifecycle trackers for realized price reporting. */
    internal val realizedPriceFeed: RealizedPriceFeed? = null,
    private val waterfallStartCoordinator: WaterfallRequestStartCoordinator? = null,
    private val currentAdapterReady: (AdNetwork) -> Boolean = { true },
    private val currentAdapterInitFailed: (AdNetwork) -> Boolean = { false },
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.None,
    private val mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    /** Shared impression registry handed to the mediator lifecycle trackers. */
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,
) {

    // Looks up the registered banner factory for a network, giving null when none is registered
    // for it; `nativeFactoryFor` below does the same against the native-ad map.
    @Suppress("UNCHECKED_CAST")
    private fun bannerFactoryFor(n: AdNetwork): CloudXAdViewAdapterFactory? =
        adapterFactories.banners[n] as CloudXAdViewAdapterFactory?

    @Suppress("UNCHECKED_CAST")
    private fun nativeFactoryFor(n: AdNetwork): CloudXNativeAdAdapterFactory? =
        adapterFactories.nativeAds[n] as CloudXNativeAdAdapterFactory?

    companion object {

        // Builds the orchestrator-driven loader that `LoadPlanRouter` asks for with a particular
        // load plan. Placement and custom data are read when each mediator wrapper is created, not
        // when this loader is built, so they reflect the publisher's latest values. The mediator
        // trackers share the factory's trackers, realized price feed and impression registry. The
        // auction snapshot is re-read from the config store on every request, so config updates
        // apply without rebuilding the loader.
        @JvmStatic
        fun createOrchestratorAdLoader(
            view: Config.AdUnit.AdView,
            adType: AdType,
            adLoader: CXAdLoader<AdViewWrapper>,
            factory: AdViewManagerFactory,
            pubBidRequestExtrasProvider: () -> Map<String, Any>,
            wrapperFactory: MediatorAdViewWrapperFactory,
            size: CloudXAdViewSize,
            adViewContainer: CXAdViewContainer,
            placementProvider: () -> String?,
            customDataProvider: () -> String?,
            effectiveLoadPlan: Config.LoadPlan,
        ):
                OrchestratorAdLoader<AdViewWrapper> {
            return OrchestratorAdLoader(
                adUnitId = view.id,
                adUnitName = view.name,
                adType = adType,
                loadPlan = effectiveLoadPlan,
                cxAdLoader = adLoader,
                createMediatorWrapper = { attempt, tracker ->
                    wrapperFactory.create(
                        view.id,
                        size,
                        attempt,
                        tracker,
                        adViewContainer,
                        placementProvider(),
                        customDataProvider(),
                    )
                },
                createMediatorAdLifecycleTracker = { attemptContext, payload, outcome ->
                    MediatorAdLifecycleTracker(
                        attemptContext = attemptContext,
                        adType = adType,
                        sessionMetricsTracker = factory.sessionMetricsTracker,
                        eventTelemetryTracker = factory.eventTelemetryTracker,
                        metricsTelemetryTracker = factory.metricsTelemetryTracker,
                        orchestratorImpressionRegistry = factory.orchestratorImpressionRegistry,
                        mediatorAttemptPayload = payload,
                        orchestrationOutcome = outcome,
                        realizedPriceFeed = factory.realizedPriceFeed,
                    )
                },
                eventTelemetryTracker = factory.eventTelemetryTracker,
                timeProvider = TimeProviderService(),
                publisherExtrasProvider = pubBidRequestExtrasProvider,
                // Auction snapshot read from the current config on each request.
                loadSnapshotProvider = {
                    AuctionLoadSnapshot.from(factory.configStore, view.id, adType)
                },
            )
        }
    }

    // Wires one ad-view unit end to end: bid API, then `AuctionCoordinator`, then `CXAdLoader`,
    // then `LoadPlanRouter`, then `AdViewManager`. Everything built here is private to the
    // returned manager except the factory's shared dependencies. The providers passed in are
    // stored and called later, at request or adapter-creation time, rather than read once here.
    fun createAdViewManager(
        context: Context,
        adUnit: Config.AdUnit.AdView,
        adType: AdType,
        adViewContainer: CXAdViewContainer,
        bannerVisibility: StateFlow<Boolean>,
        placementProvider: () -> String?,
        customDataProvider: () -> String?,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
        adaptiveRequestProvider: () -> AdaptiveBannerRequest? = { null },
        useRegisteredAdUnit: Boolean = true,
        autoRefreshStoppedAtStart: () -> Boolean = { false },
    ):
            AdViewManager {
        // Taken once from the unit as the starting refresh interval; later changes reach the
        // manager through the live-settings providers passed alongside it.
        val refreshRateMillis = adUnit.refreshRateMillis
        val adUnitLiveSettings = AdViewLiveSettings(configStore, adUnit)
        // The slot size comes from the ad type and is reused both for direct adapter creation and
        // for orchestrator wrappers, so both paths render at the same size.
        val adViewSize: CloudXAdViewSize = adType.size()
        // Each manager gets its own bid API bound to this ad unit; it is shared by the coordinator
        // and, through `adLoader`, by the orchestrator path.
        val adUnitBidApi: BidApi = createBidApi(
            context = context,
            configStore = configStore,
            adUnit = adUnit,
            eventTelemetryTracker = eventTelemetryTracker,
            configSignalSink = configSignalSink,
        )
        val auctionCoordinator = AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            bidApi = adUnitBidApi,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
            adaptiveRequestProvider = adaptiveRequestProvider,
            // Auction snapshot read from the current config on each request.
            loadSnapshotProvider = {
                AuctionLoadSnapshot.from(configStore, adUnit.id, adType)
            },
        )

        // The loader calls the `createAdapter` lambda once per winning bid to produce a
        // `LoadedAd`. The wrapper inside it holds a closure rather than an adapter, so the network
        // adapter is built only when the wrapper supplies its listener. The optimistic-loading
        // flag is read from the current config on each call, while the adapter config revision
        // comes from the initial config.
        val adLoader: CXAdLoader<AdViewWrapper> = CXAdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            sessionMetricsTracker = sessionMetricsTracker,
            createAdapter = { linkedAdResponse: BidContext ->
                val currentPlacement = placementProvider()
                val customData = customDataProvider()
                // Native creatives are bridged into the banner slot: CloudX native creatives
                // and native markup from other networks.
                val isNative = linkedAdResponse.bid.let {
                    // CloudX bids are classified by renderer creative type, while other networks
                    // are classified by the OpenRTB markup type. For example, a non-CloudX bid
                    // with native `mtype` counts as native and is later routed through
                    // `NativeAdViewBridge`.
                    it.adNetwork == AdNetwork.CloudX &&
                        it.creativeType == CreativeType.NATIVE
                } || linkedAdResponse.bid.let {
                    it.adNetwork != AdNetwork.CloudX && it.mtype == OpenRtbMarkupType.Native
                }
                val isCloudXVast = linkedAdResponse.bid.let {
                    // Flags CloudX video creatives for the wrapper. A CloudX bid of another
                    // creative type, or any non-CloudX bid, yields false.
                    it.adNetwork == AdNetwork.CloudX &&
                        it.creativeType == CreativeType.VAST
                }
                val ad: CloudXAd = linkedAdResponse.toCloudXAd(
                    adFormat = adType.toCloudXAdFormat(),
                    placement = currentPlacement,
                )

                val displayController = AdLifecycleTracker(
                    context = linkedAdResponse.toAdLifecycleTrackingContext(),
                    sessionMetricsTracker = sessionMetricsTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    realizedPriceFeed = realizedPriceFeed,
                )

                LoadedAd<AdViewWrapper>(
                    AdViewAdapterWrapper(
                        ad,
                        customData,
                        displayController,
                        linkedAdResponse.bidPayload,
                        adViewContainer,
                        isCloudXVast,
                        !isNative,
                        linkedAdResponse.networkRequestStartGate
                            ?: NetworkRequestStartGate(),
                        { adViewListener: CloudXAdViewAdapterListener ->
                            createAdapter(
                                context = context,
                                bidContext = linkedAdResponse,
                                adViewSize = adViewSize,
                                adType = adType,
                                adUnitName = adUnit.name,
                                listener = adViewListener,
                            )
                        },
                        ttl = linkedAdResponse.bid.effectiveTtl,
                        bidReceivedAtElapsedRealtime = linkedAdResponse.bidReceivedAtElapsedRealtime,
                    ),
                    ad,
                )
            },
            optimisticLoadingEnabledProvider = {
                configStore.current.config.deviceConfig.optimisticLoadingEnabled
            },
            // Config revision the bidder was initialized with, if any.
            currentAdapterConfigRevision = { network ->
                configStore.initial.config.bidders[network]?.initData?.getString("configRevision")
            },
            currentAdapterReady = currentAdapterReady,
            currentAdapterInitFailed = currentAdapterInitFailed,
            hasAdapter = ::hasAdapterFor,
            waterfallStartCoordinator = waterfallStartCoordinator,
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
            adLoadFallbackTimeoutMillis = adUnit.adLoadFallbackTimeoutMillis.toLong(),
        )

        // One wrapper factory is shared by every orchestrator loader the router creates for this
        // unit.
        val wrapperFactory = MediatorAdViewWrapperFactory(context, mediatorFactories)
        // The router receives the plain loader, a fresh-snapshot provider and a builder for
        // orchestrator loaders keyed by load plan. The unit's configured load plan is its starting
        // plan; the builder passes whatever plan it is given through as `effectiveLoadPlan`.
        val loadPlanRouter = LoadPlanRouter(
            adLoader,
            { AuctionLoadSnapshot.from(configStore, adUnit.id, adType) },
            { loadPlan: Config.LoadPlan ->
                createOrchestratorAdLoader(
                    adUnit,
                    adType,
                    adLoader,
                    this,
                    pubBidRequestExtrasProvider,
                    wrapperFactory,
                    adViewSize,
                    adViewContainer,
                    placementProvider,
                    customDataProvider,
                    loadPlan,
                )
            },
            adUnit.loadPlan,
        )

        // Refresh values go in twice: the initial values fixed now and providers that re-read live
        // settings. For example, a `refreshRateMillis` of 30000 gives `refreshSeconds` 30.
        return AdViewManager(
            adUnitId = adUnit.id,
            adType = adType,
            adLoader = loadPlanRouter,
            bannerVisibility = bannerVisibility,
            refreshSeconds = refreshRateMillis / 1000,
            refreshSecondsProvider = adUnitLiveSettings::refreshSeconds,
            autoRefreshDisabled = adUnit.autoRefreshDisabled,
            autoRefreshDisabledProvider = adUnitLiveSettings::autoRefreshDisabled,
            metricsTelemetryTracker = metricsTelemetryTracker,
            optimisticLoadingEnabledProvider = {
                configStore.current.config.deviceConfig.optimisticLoadingEnabled
            },
            fillSourceNotifier = BroadcastFillSourceNotifier(context),
            liveSettingsOverride = AdUnitLiveSettings.reader(
                configStore,
                adUnit,
                false,
                true,
            ),
            adViewContainer = adViewContainer,
            autoRefreshStoppedAtStart = autoRefreshStoppedAtStart,
            publisherExtrasProvider = pubBidRequestExtrasProvider,
        )
    }

    // Picks one of three routes by bid. CloudX bids go to a native-in-banner bridge or the
    // renderer banner factory. Non-CloudX native markup goes through `NativeAdViewBridge` with the
    // network's native factory. Everything else uses the network's banner factory. Every failure
    // is thrown to the caller, never returned as null.
    internal fun createAdapter(
        context: Context,
        bidContext: BidContext,
        adViewSize: CloudXAdViewSize,
        adType: AdType,
        adUnitName: String,
        listener: CloudXAdViewAdapterListener,
    ):
            CloudXAdViewAdapter {
        val bidContextBid = bidContext.bid
        // CloudX bids are handled entirely inside this branch and never touch the network factory
        // maps, which is why `hasAdapterFor` can answer true for CloudX unconditionally.
        if (bidContextBid.adNetwork == AdNetwork.CloudX) {
            return when (bidContextBid.creativeType) {
                CreativeType.NATIVE -> {
                    // Telemetry context is built from the bid, auction id, ad type name and
                    // auction payload, so parse and renderability errors below are reported
                    // against this auction.
                    val rendererTelemetry = MetricsRendererTelemetry(
                        metricsTelemetryTracker = metricsTelemetryTracker,
                        context = buildRendererTelemetryContext(
                            bid = bidContextBid,
                            auctionId = bidContext.auctionId,
                            adType = adType.name,
                            auctionPayload = bidContext.auctionPayload,
                        ),
                    )
                    // Only `IllegalStateException` is caught here. The reason depends on whether
                    // it wraps another exception: no cause gives "no_renderable_asset", a cause
                    // gives "parse_failure". Other exception types propagate without this metric.
                    val parsedNative = try {
                        CloudXRendererNativeAdapter.parseAndValidateAdm(bidContextBid.adm)
                    } catch (error: IllegalStateException) {
                        rendererTelemetry.track(
                            metricName = "renderer_native_parse_error",
                            reason = if (error.cause == null) {
                                "no_renderable_asset"
                            } else {
                                "parse_failure"
                            },
                        )
                        // Rethrown after reporting so adapter creation still fails for the caller.
                        throw error
                    }
                    // An image only counts when the URL is non-blank and the click URL policy
                    // turns it into a usable image URL; a URL the policy rejects leaves `hasImage`
                    // false.
                    val hasImage = !parsedNative.mainImageUrl.isNullOrBlank() &&
                        RendererClickUrlPolicy.toImageUrl(parsedNative.mainImageUrl) != null
                    // Body text counts only outside the standard size, so in a standard slot only
                    // a title or call to action makes the ad count as having text.
                    val hasText = !parsedNative.title.isNullOrBlank() ||
                        !parsedNative.callToAction.isNullOrBlank() ||
                        (adViewSize != CloudXAdViewSize.standard && !parsedNative.body.isNullOrBlank())
                    // A standard slot needs text, while larger slots accept text or an image. For
                    // example, a bid with only a main image and body fails in a standard slot but
                    // renders in any other size.
                    val rendersInThisSlot = if (adViewSize == CloudXAdViewSize.standard) {
                        hasText
                    } else {
                        hasText || hasImage
                    }
                    if (!rendersInThisSlot) {
                        rendererTelemetry.track(
                            metricName = "renderer_native_parse_error",
                            reason = "not_renderable_in_slot",
                        )
                        // `error` throws `IllegalStateException` after the metric is recorded, so
                        // an unrenderable native bid fails like a parse error.
                        error("CloudX native bid is not renderable in a $adViewSize slot")
                    }
                    // The raw `adm` is passed on, not `parsedNative`, so the native factory reads
                    // the markup itself; parsing above only decides renderability.
                    val nativeAsBannerParams = AdapterParamsFactory.createAdViewParams(
                        context = context,
                        adUnitId = bidContext.adUnitId,
                        adm = bidContextBid.adm,
                        serverExtras = bidContextBid.adapterExtras,
                        localExtras = emptyMap(),
                        adViewSize = adViewSize,
                        listener = listener,
                        component = "CloudXRendererNativeInBanner",
                    )
                    NativeAdViewBridge(
                        adViewParams = nativeAsBannerParams,
                        nativeFactory = CloudXRendererNativeAdapterFactory(rendererTelemetry),
                    )
                }
                else -> {
                    // Any non-native CloudX bid must carry a creative type; a missing one throws
                    // `IllegalArgumentException` here, before the renderer is called.
                    val creativeType = requireNotNull(bidContextBid.creativeType) {
                        "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
                    }
                    // Device-level inline video settings are read from the current config at
                    // creation time, so each new adapter picks up the latest values.
                    adapterFactories.renderer.banner.create(
                        context = context,
                        serverData = bidContextBid.adm,
                        adViewListener = listener,
                        creativeType = creativeType,
                        playerConfig = bidContextBid.playerConfig,
                        // The requested slot size, so the renderer is sized for this slot.
                        adViewSize = adViewSize,
                        rendererTelemetry = MetricsRendererTelemetry(
                            metricsTelemetryTracker = metricsTelemetryTracker,
                            context = buildRendererTelemetryContext(
                                bid = bidContextBid,
                                auctionId = bidContext.auctionId,
                                adType = adType.name,
                                auctionPayload = bidContext.auctionPayload,
                            ),
                        ),
                        cloudXAdCid = bidContextBid.id,
                        adomain = bidContextBid.adomain,
                        omidInlineVideoEnabled = configStore.current.config.deviceConfig.omidInlineVideoEnabled,
                        inlineVideoMuteEnabled = configStore.current.config.deviceConfig.inlineVideoMuteEnabled,
                    )
                }
            }
        }

        // Non-CloudX native markup must be bridged into the banner slot; this check comes before
        // the banner-factory lookup, so such bids never reach a banner factory.
        if (bidContextBid.mtype == OpenRtbMarkupType.Native) {
            // A missing native factory throws `IllegalStateException` with the raw network name;
            // `hasAdapterFor` applies the same native-versus-banner split, so callers can check
            // first.
            val nativeFactory = checkNotNull(nativeFactoryFor(bidContextBid.adNetwork)) {
                "No native ad factory registered for '${bidContextBid.networkNameRaw}' — required for native-in-banner routing"
            }
            // This route alone hands the application context to the params; the CloudX and banner
            // routes pass the caller's context unchanged.
            val nativeAsBannerParams = AdapterParamsFactory.createAdViewParams(
                context = context.applicationContext,
                adUnitId = bidContext.adUnitId,
                adm = bidContextBid.adm,
                serverExtras = bidContextBid.adapterExtras,
                localExtras = emptyMap(),
                adViewSize = adViewSize,
                listener = listener,
                component = "${bidContextBid.adNetwork.networkName}BannerAdapter",
            )
            return NativeAdViewBridge(adViewParams = nativeAsBannerParams, nativeFactory = nativeFactory)
        }

        // Params are built before the factory lookup, so a missing factory still fails only at the
        // `requireNotNull` below.
        val adapterParams = AdapterParamsFactory.createAdViewParams(
            context = context,
            adUnitId = bidContext.adUnitId,
            adm = bidContextBid.adm,
            serverExtras = bidContextBid.adapterExtras,
            localExtras = emptyMap(),
            adViewSize = adViewSize,
            listener = listener,
            component = "${bidContextBid.adNetwork.networkName}BannerAdapter",
        )

        // A network with no registered banner factory throws `IllegalArgumentException` instead of
        // returning an adapter.
        val factory = requireNotNull(bannerFactoryFor(bidContextBid.adNetwork)) { "No banner adapter for ${bidContextBid.adNetwork}" }
        return factory.create(adapterParams)
    }

    /**
     * True when an adapter can be built for [bid]: always for CloudX bids, otherwise
     * when a native (for native markup) or banner factory is registered for its network.
     */
    internal fun hasAdapterFor(bid: Bid): Boolean =
        when {
            // CloudX is checked first, so a CloudX native bid counts as buildable without any
            // native factory, matching `createAdapter`'s CloudX branch.
            bid.adNetwork == AdNetwork.CloudX -> true
            bid.mtype == OpenRtbMarkupType.Native -> nativeFactoryFor(bid.adNetwork) != null
            else -> bannerFactoryFor(bid.adNetwork) != null
        }
}
