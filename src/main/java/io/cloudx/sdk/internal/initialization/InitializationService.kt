/*
 * Runs one SDK initialize attempt and assembles the resulting CXSdkContext. initialize first
 * creates the ConfigService and resolves the config, returning early on failure. It then builds
 * metrics, event, crash and remote-log telemetry on that config, a ConfigStore for later updates,
 * and initializes bidder adapters and mediators. An adapter initialization failure is reported to
 * the ConfigService and returned, while mediator initialization has no failure branch here. The
 * shared objects built along the way are handed to every ad-format manager factory and to the
 * context, whose onActivate and onDiscard hooks start and stop background work.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.ads.banner.AdViewManagerFactory
import io.cloudx.sdk.internal.ads.cachedbid.AndroidAutoTimeProvider
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuse
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidStore
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.bid.AdapterBidRequestExtrasCollector
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.bid.BidTokenStore
import io.cloudx.sdk.internal.bid.bidTokenRefiller
import io.cloudx.sdk.internal.config.AdRevenueGateRewire
import io.cloudx.sdk.internal.config.AuctionConfigSignalHandler
import io.cloudx.sdk.internal.config.CachePersistRewire
import io.cloudx.sdk.internal.config.ConfigApplyCoordinator
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.MetricsConfigApplyTelemetry
import io.cloudx.sdk.internal.config.OptionalServicesRewire
import io.cloudx.sdk.internal.config.TelemetryRewire
import io.cloudx.sdk.internal.debugger.DebuggerTestModeRequest
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.mediator.MediatorInitializerService
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.realizedprice.SharedPrefsRealizedPriceStore
import io.cloudx.sdk.internal.remotelog.RemoteLogWiring
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.telemetry.CrashTelemetryApi
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker
import io.cloudx.sdk.internal.telemetry.EventTelemetryApi
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryApi
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryApi
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.toBidRequestString
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.crash.CrashReportingService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import io.cloudx.sdk.internal.wire.v2.forTelemetry
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * True when the AppLovin waterfall is among the bidders and AppLovin is also listed as a mediator.
 * Mediator names are compared with the AppLovin bid-request string, trimmed and ignoring case.
 */
internal fun shouldExcludeAppLovinWaterfall(
    bidderNetworks: Set<AdNetwork>,
    mediatorNames: Iterable<String>,
): Boolean {
    // Without the AppLovin waterfall among the bidders there is nothing to exclude, so mediator
    // names are not inspected at all.
    if (!bidderNetworks.contains(AdNetwork.AppLovinWaterfall)) return false
    // Example: a mediator name equal to the AppLovin bid-request string apart from surrounding
    // spaces and letter case makes the result true. An empty mediator list gives false.
    return mediatorNames.any {
        it.trim().equals(AdNetwork.AppLovin.toBidRequestString(), ignoreCase = true)
    }
}

/**
 * Builds the [CXSdkContext] of one initialize attempt: resolves the config (cache or server),
 * starts the telemetry trackers on it, resolves and initializes the adapters and mediators the
 * config names, and wires the ad-manager factories to them.
 */
internal class InitializationService(
    private val adapterInitializerService: AdapterInitializerService = AdapterInitializerService(),
    private val mediatorInitializerService: MediatorInitializerService = MediatorInitializerService(),
    private val telemetryMetricsCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
) {

    /**
     * onConfigServiceCreated fires before config resolution and onBidTokenCoalescerCreated after
     * the coalescer is built. onConfigAttemptStarted receives a function that retires this
     * attempt's metrics tracker from the shared collector. These callbacks fire even when a later
     * step fails, so the caller can hold objects from an attempt that returned Failure.
     */
    suspend fun initialize(
        context: Context,
        appKey: String,
        pluginVersion: String?,
        onConfigServiceCreated: (ConfigService) -> Unit = {},
        onBidTokenCoalescerCreated: (BidTokenCollectionCoalescer) -> Unit = {},
        debuggerTestModeRequest: DebuggerTestModeRequest,
        onConfigAttemptStarted: (retireTracker: () -> Unit) -> Unit = {},
    ): CXResult<CXSdkContext> {
        // Every object built below receives this application context rather than the context
        // passed in.
        val appContext = context.applicationContext
        val privacyService = PrivacyService(appContext)
        // One TrustedClock is shared by the config service and every telemetry tracker, so they
        // all read time from the same source.
        val trustedClock = TrustedClock()
        val configService = ConfigService.create(
            appContext = appContext,
            appKey = appKey,
            pluginVersion = pluginVersion,
            privacyService = privacyService,
            trustedClock = trustedClock,
            debuggerTestModeRequest = debuggerTestModeRequest,
        )
        // Invoked before resolveConfig, so the caller can reach the ConfigService even when
        // resolution fails or takes long.
        onConfigServiceCreated(configService)
        // A failed resolution ends the attempt at once; no tracker, adapter or coroutine scope has
        // been created at this point.
        val config = when (val resolved = configService.resolveConfig()) {
            is CXResult.Failure -> return resolved
            is CXResult.Success -> resolved.value
        }

        // Telemetry: the metrics tracker of this attempt takes the metrics tracked before it.
        val sdkBlockProvider = SDKBlockProvider(appContext, pluginVersion = pluginVersion)
        val metricsTracker = MetricsTelemetryTracker(
            sdkBlockProvider = sdkBlockProvider,
            configPayload = config.configPayload,
            endpointUrl = config.sdkMetricsEndpointUrl,
            api = MetricsTelemetryApi(appContext, appKey),
            config = config.telemetryMetricsConfig,
            trustedClock = trustedClock,
        )
        telemetryMetricsCollector.attachTracker(metricsTracker)
        // The caller gets a retire action instead of the tracker itself, so it can detach this
        // attempt's tracker from the collector later without holding the tracker.
        onConfigAttemptStarted { telemetryMetricsCollector.retireTracker(metricsTracker) }
        // Pending events are stored as JSON lines in cloudx_pending_events under the app's files
        // directory. A line that fails to parse makes checkNotNull throw inside the reader lambda.
        val eventTracker = EventTelemetryTracker(
            sdkBlockProvider = sdkBlockProvider,
            configPayload = config.configPayload,
            endpoints = EventTelemetryEndpoints.create(config),
            api = EventTelemetryApi(appContext, appKey),
            pendingEventStore = CXPendingEventStore(
                File(appContext.filesDir, "cloudx_pending_events"),
                PendingEventJsonLine,
                { line -> checkNotNull(PendingTelemetryEvent.fromJsonLine(line)) },
            ),
            trustedClock = trustedClock,
        )
        // The crash tracker gets a single SDK block snapshot converted for telemetry, whereas the
        // metrics, event and remote-log trackers receive the provider itself.
        val crashTracker = CrashTelemetryTracker.create(
            context = appContext,
            sdkBlock = sdkBlockProvider.create().forTelemetry(),
            configPayload = config.configPayload,
            endpointUrl = config.sdkCrashEndpointUrl,
            api = CrashTelemetryApi(appContext, appKey),
            trustedClock = trustedClock,
        )
        // RemoteLogWiring receives a factory taking an endpoint, payload and logs config instead
        // of a ready tracker; sync then applies the resolved config to it.
        val remoteLog = RemoteLogWiring(trackerFactory = { endpointUrl, payload, logsConfig ->
            RemoteLogTelemetryTracker(
                sdkBlockProvider = sdkBlockProvider,
                configPayload = payload,
                endpointUrl = endpointUrl,
                api = RemoteLogTelemetryApi(appContext, appKey),
                config = logsConfig,
                trustedClock = trustedClock,
            )
        })
        remoteLog.sync(config)

        // The store starts from the resolved config. The token-refill check and configPayload
        // lambdas below read configStore.current when invoked, so they follow later configs rather
        // than this snapshot.
        val configStore = ConfigStore(config, telemetry = MetricsConfigApplyTelemetry(metricsTracker))
        configService.attachStore(configStore)
        val bidderConfig = BidderConfigReader(configStore)

        // Adapters: the waterfall is left out when the same network also runs as a mediator.
        val mediatorNames = config.mediators.map { it.mediatorName }
        // Example: bidders {AppLovinWaterfall, X} with a mediator listed under the AppLovin name
        // leave only {X}. Without such a mediator the map is used as is.
        val bidders = if (shouldExcludeAppLovinWaterfall(config.bidders.keys, mediatorNames)) {
            config.bidders - AdNetwork.AppLovinWaterfall
        } else {
            config.bidders
        }
        // Any nonzero device-config test value switches test mode on for both adapters and
        // mediators.
        val testMode = config.deviceConfig.test != 0
        // This registry is shared by adapter initialization, the extras collector, the
        // ready/failed/started predicates, the init-outcome wait and the context.
        val readiness = AdapterReadinessRegistry()
        // The coalescer's collectOne closes over this seam before its providers and collector are
        // assigned below. This lets the coalescer exist before the extras collector, which itself
        // needs the coalescer.
        val seam = BidTokenWiringSeam()
        // This IO scope is given to the coalescer and the config apply coordinator and is
        // cancelled by the context's onDiscard hook.
        val scope: CoroutineScope = ThreadUtils.createIOScope("CXSdkContext")
        val coalescer = BidTokenCollectionCoalescer(
            collectOne = { network: AdNetwork, format: CloudXAdFormat, adUnitId: String ->
                collectBidToken(seam, network, format, adUnitId)
            },
            scope = scope,
        )
        // Called before adapter initialization, so the caller receives the coalescer even if that
        // initialization then fails.
        onBidTokenCoalescerCreated(coalescer)
        // The enablement lambda reads tokenRefillEnabled from the current config each time it is
        // invoked, not from the initial config.
        val refiller = bidTokenRefiller(coalescer) { configStore.current.config.tokenRefillEnabled }
        val adapterFactories = when (
            val resolved = adapterInitializerService.resolveAndInitialize(
                context = appContext,
                bidders = bidders,
                metricsTelemetryTracker = metricsTracker,
                eventTelemetryTracker = eventTracker,
                readiness = readiness,
                testMode = testMode,
            )
        ) {
            is CXResult.Failure -> {
                // The error is reported to the ConfigService first and then returned unchanged as
                // this attempt's result.
                configService.handleInitFailure(resolved.error)
                return resolved
            }
            is CXResult.Success -> resolved.value
        }
        // Mediator initialization yields factories with no failure branch. It receives the full
        // configured mediator list even when the AppLovin waterfall was dropped from the bidders.
        val mediatorFactories = mediatorInitializerService.resolveAndInitialize(
            context = appContext,
            configuredMediators = config.mediators,
            testMode = testMode,
            metricsTelemetryTracker = metricsTracker,
            eventTelemetryTracker = eventTracker,
        )

        // Init data and extras timeouts are keyed by the filtered bidder map, so an excluded
        // waterfall gets no entry in either.
        val bidderInitData = bidders.mapValues { it.value.initData }
        // Per-bidder token max age, strategy, extras timeout and configured state come through
        // bidderConfig, which is built on the ConfigStore. The init data and timeout maps are new
        // maps taken from this attempt's bidders.
        val extrasCollector = AdapterBidRequestExtrasCollector(
            context = appContext,
            providers = adapterFactories.adapterBidRequestExtrasProviders,
            readiness = readiness,
            bidderInitData = bidderInitData,
            timeoutsMs = bidders.mapValues { it.value.bidRequestExtrasTimeoutMs },
            metricsTelemetryTracker = metricsTracker,
            store = BidTokenStore(BidderTokenMaxAgeMs(bidderConfig)),
            coalescer = coalescer,
            abandonedTakeRefiller = refiller,
            strategyFor = { bidderConfig.tokenStrategy(it) },
            extrasTimeoutMsFor = BidderExtrasTimeoutMs(bidderConfig),
            isConfigured = BidderIsConfigured(bidderConfig),
        )
        // Filling the seam completes the link that the coalescer's collectOne goes through. It can
        // only happen here, after the collector was built with the coalescer.
        seam.providers = adapterFactories.adapterBidRequestExtrasProviders
        seam.collector = extrasCollector

        // Realized prices persist in the private SharedPreferences file cloudx_realized_price. The
        // same store goes to the price feed, bid signals, optional services and the context.
        val realizedPriceStore = SharedPrefsRealizedPriceStore(
            appContext.getSharedPreferences("cloudx_realized_price", Context.MODE_PRIVATE),
        )
        val realizedPriceFeed = RealizedPriceFeed(realizedPriceStore)
        // One coordinator is shared by bid signals, the context and the banner, interstitial and
        // rewarded factories; the app-open and native factories are built without it.
        val waterfallStartCoordinator = WaterfallRequestStartCoordinator()
        val sessionMetricsTracker = SessionMetricsTracker()
        val deviceInfoProvider = DeviceInfoProvider.instance(appContext)
        val advertisingIdProvider = AdvertisingIdProvider.instance(appContext)
        // Reads the payload from the store on every call instead of capturing the initial config;
        // it is shared by bid signals and the optional service builder.
        val configPayload = { configStore.current.config.configPayload }
        val bidSignalsProvider = BidSignalsProvider(
            sessionMetricsTracker = sessionMetricsTracker,
            sdkBlockProvider = sdkBlockProvider,
            adapterBidRequestExtrasCollector = extrasCollector,
            configPayloadTokenProvider = configPayload,
            deviceInfoProvider = deviceInfoProvider,
            advertisingIdProvider = advertisingIdProvider,
            realizedPriceStore = realizedPriceStore,
            requestReadinessProviders = adapterFactories.requestReadinessProviders,
            waterfallStartCoordinator = waterfallStartCoordinator,
            bidderInitData = bidderInitData,
            context = appContext,
            isConfigured = BidderIsConfigured(bidderConfig),
        )
        val impressionRegistry = OrchestratorImpressionRegistry()
        // One handler, holding the ConfigStore and a TrackConfigError over the event tracker, is
        // passed to all five ad-format factories.
        val configSignalSink = AuctionConfigSignalHandler(configStore, TrackConfigError(eventTracker))
        val optionalServices = OptionalServices(
            DefaultOptionalServiceBuilder(
                appContext = appContext,
                appKey = appKey,
                eventTelemetryTracker = eventTracker,
                sdkBlockProvider = sdkBlockProvider,
                realizedPriceStore = realizedPriceStore,
                orchestratorImpressionRegistry = impressionRegistry,
                configPayloadTokenProvider = configPayload,
            ),
        )
        // install runs against the initial config; the same OptionalServices instance is also
        // passed to OptionalServicesRewire for later config applies.
        optionalServices.install(config)
        // Mediator names are passed as a set, so duplicates collapse. Listening and the first
        // privacy push happen only in onActivate.
        val privacyForwarder = PrivacyForwarder(
            context = appContext,
            tracker = metricsTracker,
            mediatorNames = mediatorNames.toSet(),
            gdprConsent = config.gdprConsent,
        )
        val isReady = AdapterIsReady(readiness)
        val isFailed = AdapterIsFailed(readiness)
        // Suspends until the given adapter's initialization concludes, reading its outcome from
        // the shared readiness registry.
        val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome = { awaitAdapterInitOutcome(readiness, it) }
        // A lambda rather than the service: the interstitial, app-open and rewarded factories read
        // optionalServices.neftaService at each call, so they see whichever service is installed
        // at that time.
        val neftaService = { optionalServices.neftaService }
        // Cached-bid reuse exists only when the ad cache is enabled in the initial config.
        // Otherwise null goes to the interstitial factory and the context.
        val cachedBidReuse = if (config.adCacheConfig.enabled) {
            CachedBidReuse(
                store = CachedBidStore.create(appContext, appKey),
                adapterStarted = AdapterIsStarted(readiness),
                autoTime = AndroidAutoTimeProvider(appContext),
                trackMetric = TrackCachedBidReuseMetric(metricsTracker),
            )
        } else {
            null
        }
        // Built now, but it registers its crash handler and sends any pending crash only when
        // onActivate runs.
        val crashReporting = CrashReportingService(crashTracker)

        // All factories share the same config store, trackers, bid signals, refiller, price feed
        // and readiness predicates. onActivate registers crash handling, sends any pending crash,
        // starts privacy listening and pushes privacy. onDiscard stops remote logging and cancels
        // the IO scope given to the coalescer and config apply coordinator.
        return CXSdkContext(
            configStore = configStore,
            configService = configService,
            adViewManagerFactory = AdViewManagerFactory(
                appKey = appKey,
                configStore = configStore,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTracker,
                metricsTelemetryTracker = metricsTracker,
                bidSignalsProvider = bidSignalsProvider,
                bidTokenRefiller = refiller,
                realizedPriceFeed = realizedPriceFeed,
                waterfallStartCoordinator = waterfallStartCoordinator,
                currentAdapterReady = isReady,
                currentAdapterInitFailed = isFailed,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
                configSignalSink = configSignalSink,
                mediatorFactories = mediatorFactories,
                orchestratorImpressionRegistry = impressionRegistry,
            ),
            interstitialManagerFactory = InterstitialManagerFactory(
                context = appContext,
                appKey = appKey,
                configStore = configStore,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTracker,
                metricsTelemetryTracker = metricsTracker,
                bidSignalsProvider = bidSignalsProvider,
                mediatorFactories = mediatorFactories,
                bidTokenRefiller = refiller,
                realizedPriceFeed = realizedPriceFeed,
                waterfallStartCoordinator = waterfallStartCoordinator,
                currentAdapterReady = isReady,
                currentAdapterInitFailed = isFailed,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
                neftaServiceProvider = neftaService,
                orchestratorImpressionRegistry = impressionRegistry,
                configSignalSink = configSignalSink,
                cachedBidReuse = cachedBidReuse,
            ),
            appOpenManagerFactory = AppOpenManagerFactory(
                context = appContext,
                appKey = appKey,
                configStore = configStore,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTracker,
                metricsTelemetryTracker = metricsTracker,
                bidSignalsProvider = bidSignalsProvider,
                mediatorFactories = mediatorFactories,
                orchestratorImpressionRegistry = impressionRegistry,
                bidTokenRefiller = refiller,
                realizedPriceFeed = realizedPriceFeed,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
                currentAdapterInitFailed = isFailed,
                neftaServiceProvider = neftaService,
                configSignalSink = configSignalSink,
            ),
            rewardedManagerFactory = RewardedManagerFactory(
                context = appContext,
                appKey = appKey,
                configStore = configStore,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTracker,
                metricsTelemetryTracker = metricsTracker,
                bidSignalsProvider = bidSignalsProvider,
                mediatorFactories = mediatorFactories,
                bidTokenRefiller = refiller,
                realizedPriceFeed = realizedPriceFeed,
                waterfallStartCoordinator = waterfallStartCoordinator,
                currentAdapterReady = isReady,
                currentAdapterInitFailed = isFailed,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
                neftaServiceProvider = neftaService,
                orchestratorImpressionRegistry = impressionRegistry,
                configSignalSink = configSignalSink,
            ),
            nativeManagerFactory = NativeManagerFactory(
                context = appContext,
                appKey = appKey,
                configStore = configStore,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTracker,
                metricsTelemetryTracker = metricsTracker,
                bidSignalsProvider = bidSignalsProvider,
                bidTokenRefiller = refiller,
                realizedPriceFeed = realizedPriceFeed,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
                currentAdapterInitFailed = isFailed,
                configSignalSink = configSignalSink,
                mediatorFactories = mediatorFactories,
                orchestratorImpressionRegistry = impressionRegistry,
            ),
            eventTelemetryTracker = eventTracker,
            metricsTelemetryTracker = metricsTracker,
            privacyForwarder = privacyForwarder,
            optionalServices = optionalServices,
            realizedPriceStore = realizedPriceStore,
            realizedPriceFeed = realizedPriceFeed,
            adapterFactories = adapterFactories,
            adapterReadiness = readiness,
            waterfallStartCoordinator = waterfallStartCoordinator,
            pluginVersion = pluginVersion,
            bidTokenCoalescer = coalescer,
            configApplyCoordinator = ConfigApplyCoordinator(
                store = configStore,
                rewires = listOf(
                    TelemetryRewire(eventTracker, metricsTracker, crashTracker, remoteLog),
                    OptionalServicesRewire(optionalServices),
                    AdRevenueGateRewire(),
                    CachePersistRewire(ConfigPersistApplied(configService)),
                ),
                scope = scope,
            ),
            cachedBidReuse = cachedBidReuse,
            signalDataProvider = bidSignalsProvider,
            sessionId = configService.sessionId,
            consentProvider = privacyService,
            onWarmUp = { advertisingIdProvider.warmUp() },
            onActivate = {
                crashReporting.registerSdkCrashHandler()
                crashReporting.sendPendingCrash()
                privacyForwarder.startListening()
                privacyForwarder.pushPrivacy()
            },
            onDiscard = {
                InitializeRemoteLogStop(remoteLog)()
                scope.coroutineContext.cancel()
            },
        ).toSuccess()
    }
}
