/*
 * Runs one banner ad unit: it loads ads through an AdLoader, shows each result in its container,
 * and runs a refresh loop on a main-thread scope. The loop is gated by an AdViewSuspendableTimer
 * built from the container visibility flow and paused or resumed by stopAutoRefresh,
 * startAutoRefresh and inline video. Manual load() calls reuse that loop with an immediate first
 * load, and the optimistic path reports a fill before its creative has finished loading. A banner
 * that was loaded but never shown, or an optimistic load still in flight, can be deposited into
 * the ad unit's coordinator instead of destroyed, and load() can adopt such a deposit instead of
 * running a new auction. currentBanner, the in-flight fields, loadInFlight and loadToken are
 * shared across these paths, and each load records at most one MethodLoad metric, timed from
 * startMethodLoadTimer.
 */
package io.cloudx.sdk.internal.ads.banner

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.noFillConfigPayload
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.FillOrigin
import io.cloudx.sdk.internal.ads.LoadInitWait
import io.cloudx.sdk.internal.ads.LoadPublisherExtras
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.OptimisticOutcome
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.FillTtl
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.coordinator.carriesAuctionTargeting
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.loadFailureAuctionContext
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each "Provider" lambda defaults to returning its fixed constructor value, so callers can pass
 * live values that are re-read on every check. The refresh timer is seeded from
 * autoRefreshDisabled itself, not from autoRefreshDisabledProvider.
 */
internal class AdViewManager(
    internal val adUnitId: String,
    private val adType: AdType,
    val adLoader: AdLoader<AdViewWrapper>,
    bannerVisibility: StateFlow<Boolean>,
    private val refreshSeconds: Int,
    private val refreshSecondsProvider: () -> Int = { refreshSeconds },
    private val autoRefreshDisabled: Boolean,
    private val autoRefreshDisabledProvider: () -> Boolean = { autoRefreshDisabled },
    val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val optimisticLoadingEnabled: Boolean = false,
    private val optimisticLoadingEnabledProvider: () -> Boolean = { optimisticLoadingEnabled },
    internal val timeProvider: TimeProviderService = TimeProviderService(),
    private val cacheEnabledProvider: () -> Boolean = { false },
    private val allowFillTransfer: Boolean = true,
    private val allowFillTransferProvider: () -> Boolean = { allowFillTransfer },
    private val fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    private val maxConcurrentLoads: Int = 0,
    private val preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
    liveSettingsOverride: (() -> AdUnitLiveSettings)? = null,
    private val adViewContainer: CXAdViewContainer? = null,
    val autoRefreshStoppedAtStart: () -> Boolean = { false },
    val publisherExtrasProvider: () -> Map<String, Any> = { emptyMap() },
) : CloudXDestroyable {

    internal val logger = CXLogger.forAdUnit("AdViewManager", adUnitId)

    // An explicit override wins; otherwise settings are fixed from the cache provider, the
    // concurrency cap and the preload config.
    internal val liveSettingsReader: () -> AdUnitLiveSettings = liveSettingsOverride
        ?: AdUnitLiveSettings.fixed(cacheEnabledProvider, maxConcurrentLoads, preloadConfig, 0L)

    // Looked up by ad unit id; deposits, adoptions, publisher load tokens and the cache gate all
    // go through this object.
    internal val coordinator = AdUnitCoordinators.forAdUnit(adUnitId)

    // destroy() cancels this scope, which also cancels the observer, refresh and optimistic jobs
    // launched in it.
    private val scope = ThreadUtils.createMainScope("AdViewManager")

    // Null when nothing is shown, after destroyCurrentBanner, or after the banner was deposited
    // into the coordinator.
    internal var currentBanner: LoadedAd<AdViewWrapper>? = null

    private var eventObserverJob: Job? = null

    // Starts from the wrapper's didFireImpression when observation begins; load() treats a
    // non-null, not-yet-shown banner as a cached result.
    internal var currentBannerShown = false

    // Kept beside currentBanner so that a deposit of the loaded fill can carry the winning bidder.
    private var currentBannerBidderWireName: String? = null

    private var refreshJob: Job? = null

    // The fields from here to inFlightDeposited describe an optimistic load whose creative is
    // still loading; destroy() uses them to deposit that load into the coordinator.
    @Volatile
    internal var inFlightWrapper: AdViewWrapper? = null

    @Volatile
    internal var inFlightPendingLoad: Job? = null

    @Volatile
    internal var inFlightAuctionContext: TelemetryAuctionContext? = null

    @Volatile
    internal var inFlightOrigin: FillOrigin? = null

    @Volatile
    internal var inFlightBidderWireName: String? = null

    // Empty when the optimistic load had no telemetry; the deposit entry copies it as-is and it is
    // not cleared after a deposit.
    @Volatile
    private var inFlightAuctionPayload: String = ""

    @Volatile
    private var inFlightMediatorAttemptPayload: String = ""

    // Set to true only after a successful in-flight deposit, and reset to false when a new
    // optimistic load begins.
    @Volatile
    internal var inFlightDeposited: Boolean = false

    // Runs the background part of an optimistic load; startRefreshLoop and startAutoRefresh cancel
    // it.
    private var optimisticJob: Job? = null

    // True from the moment load() accepts a request until loadBanner's finally block. It blocks
    // repeated load() calls, quality-block replacements and the load kick in startAutoRefresh.
    private var loadInFlight: Boolean = false

    // The publisher-load slot from tryBeginPublisherLoad. finish() is called on success, on
    // failure, on destroy and before a new load() replaces it.
    private var loadToken: AdUnitCoordinator.LoadToken? = null

    // Set by load() just before it starts the refresh loop.
    internal var publisherLoadExtras: Map<String, Any>? = null

    internal var isDestroyed: Boolean = false

    // Auto-refresh is enabled at construction only when the fixed constructor flag allows it.
    val bannerRefreshTimer = AdViewSuspendableTimer(
        bannerContainerVisibility = bannerVisibility,
        isAutoRefreshEnabled = !autoRefreshDisabled,
    )

    // Zero means no method-load measurement is running. Starting uses compareAndSet from zero and
    // recording uses getAndSet(0), so each start is recorded at most once.
    private val loadStartTimeMs = AtomicLong(0)

    // Used as a coroutine context element during loads; take() returns the stall time it has
    // gathered, and calling it resets that time.
    private val methodLoadInitWait = LoadInitWait()

    var revenueListener: CloudXAdRevenueListener? = null
    var listener: CloudXAdViewListener? = null

    init {
        // Installed before any load can start, so the first load already sees the live cache gate.
        coordinator.setCacheEnabledProvider(AdUnitLiveSettings.cacheGate(liveSettingsReader))
        // Server config disables refresh, so no loop is started; banners then come only from
        // load().
        if (autoRefreshDisabledProvider()) {
            // Nothing to start.
        } else if (autoRefreshStoppedAtStart()) {
            // Paused instead of looping, so that a later startAutoRefresh() or load() decides when
            // the first ad is requested.
            bannerRefreshTimer.pause()
        } else {
            // The first load happens at once, but the loop checks the stop condition again before
            // making it.
            startRefreshLoop(loadImmediately = true, recheckStopBeforeFirstLoad = true)
        }
    }

    // Cleared whenever a banner is observed or a load begins. startAutoRefresh() uses it to force
    // a load when the view is empty.
    internal var emptiedWhileStopped = false

    internal var inlineVideoActive = false

    // Makes newBannerAd the shown banner and returns false if it was rejected. The old banner is
    // deposited before observeBannerEvents runs, because that call overwrites currentBanner, which
    // the deposit reads. A deposited old wrapper is not destroyed, because the coordinator now
    // holds it.
    internal fun activateBanner(
        newBannerAd: LoadedAd<AdViewWrapper>,
        bidderWireName: String?,
    ): Boolean {
        // While inline video plays, only re-activating the same wrapper is allowed; any other new
        // ad is released and the caller is told it was rejected.
        if (inlineVideoActive && currentBanner?.wrapper !== newBannerAd.wrapper) {
            logger.d("Discarding refresh result while inline video is active")
            adLoader.release(newBannerAd)
            return false
        }
        val oldBanner = currentBanner
        val depositedLoadedFill = depositLoadedFillIfEligible()
        observeBannerEvents(newBannerAd, bidderWireName)
        newBannerAd.wrapper.attachToAdViewContainer()
        // Re-activating the same wrapper skips teardown, so the banner being shown is never
        // destroyed.
        if (oldBanner?.wrapper !== newBannerAd.wrapper) {
            oldBanner?.wrapper?.setRefreshSuspensionListener(null)
            if (!depositedLoadedFill) {
                oldBanner?.wrapper?.destroy()
            }
        }
        // Called after attachToAdViewContainer, once the wrapper is in the container.
        newBannerAd.wrapper.onVisibleInAdViewContainer()
        return true
    }

    // Moves currentBanner and the shown flag over to the new banner, hooks up ad-quality
    // revocation and inline-video suspension, and replaces the single event-observer job.
    private fun observeBannerEvents(
        newBannerAd: LoadedAd<AdViewWrapper>,
        bidderWireName: String?,
    ) {
        logger.d("Observing new banner")
        currentBanner = newBannerAd
        emptiedWhileStopped = false
        currentBannerBidderWireName = bidderWireName
        // An adopted or reused wrapper may already have fired its impression, so the shown state
        // comes from the wrapper rather than starting as false.
        val alreadyShown = newBannerAd.wrapper.didFireImpression
        currentBannerShown = alreadyShown

        // A revoker is only installed when a quality gate exists. The identity check inside makes
        // a revoke for a banner that was already replaced do nothing, and allowDeposit = false
        // keeps a blocked creative out of the coordinator.
        if (AdQualityGateHolder.get() != null) {
            newBannerAd.wrapper.adQualityRevoker = { _ ->
                ThreadUtils.runOnMain {
                    if (currentBanner === newBannerAd) {
                        destroyCurrentBanner(allowDeposit = false)
                        requestReplacementAfterAdQualityBlock()
                    }
                }
            }
        }

        // Cancelled before the new job is launched, so that at most one observer job exists at a
        // time.
        eventObserverJob?.cancel()

        // The callback acts only while this wrapper is still the current one, so late signals from
        // a replaced banner are ignored.
        if (newBannerAd.wrapper.suspendsRefreshWhileDisplayed) {
            newBannerAd.wrapper.setRefreshSuspensionListener { active ->
                if (currentBanner?.wrapper === newBannerAd.wrapper) {
                    if (active) {
                        onInlineVideoStarted()
                    } else {
                        onInlineVideoTerminal()
                    }
                }
            }
        } else {
            newBannerAd.wrapper.setRefreshSuspensionListener(null)
        }

        eventObserverJob = scope.launch {
            observeBannerEventsIn(
                banner = newBannerAd,
                scope = this,
                impressedBeforeAttach = alreadyShown,
                bidderWireName = bidderWireName.orEmpty(),
            )
        }
    }

    // Restarts the countdown with a full refresh period; for example, refreshSeconds 30 resets it
    // to 30000 ms.
    internal fun deactivateInlineVideo() {
        inlineVideoActive = false
        bannerRefreshTimer.setInlineVideoActive(false, resetMillis = refreshDelayMillis())
    }

    // The early returns here and in onInlineVideoTerminal make repeated start or stop signals have
    // no effect.
    private fun onInlineVideoStarted() {
        if (inlineVideoActive) return
        inlineVideoActive = true
        bannerRefreshTimer.setInlineVideoActive(true)
    }

    private fun onInlineVideoTerminal() {
        if (!inlineVideoActive) return
        deactivateInlineVideo()
        // If the background part of an optimistic load is still running when the video ends, the
        // listener is given a LOAD_NOT_ALLOWED_WHILE_SHOWING failure.
        val optimisticInFlight = optimisticJob?.isActive == true
        if (optimisticInFlight) {
            onBannerLoadFailed(
                CloudXErrorCode.LOAD_NOT_ALLOWED_WHILE_SHOWING.toCloudXError(
                    "Unable to load a new ad while inline video is active.",
                )
            )
        }
        // The loop restarts without an immediate load, so the next refresh waits for the timer
        // that was just reset.
        startRefreshLoop(loadImmediately = false)
    }

    // Finishes the load token, sets bypassVisibilityCheck (notifyLoaded clears it again), records
    // the MethodLoad metric with the error, and only then calls the listener.
    private fun onBannerLoadFailed(error: CloudXError) {
        loadToken?.finish()
        bannerRefreshTimer.bypassVisibilityCheck = true
        recordMethodLoad(error = error)
        listener?.onAdLoadFailed(adUnitId, error)
    }

    // Records nothing when no timer is running. Otherwise duration = now − start − stall, clamped
    // at zero: start 1000, now 1600 and 200 ms stalled give 400 ms. With no telemetry, a failure
    // auction context is built from the ad unit and ad type.
    private fun recordMethodLoad(telemetry: AdLoadTelemetry? = null, error: CloudXError? = null) {
        val start = loadStartTimeMs.getAndSet(0L)
        if (start > 0) {
            val stalled = methodLoadInitWait.take()
            val methodDuration = (timeProvider.uptimeMillis() - start - stalled).coerceAtLeast(0L)
            val auction = telemetry?.auction ?: loadFailureAuctionContext(adUnitId, adType)
            metricsTelemetryTracker.track(
                TelemetryMetric.MethodLoad(
                    duration = methodDuration,
                    auction = auction,
                    auctionPayload = telemetry?.auctionPayload ?: "",
                    mediatorAttemptPayload = telemetry?.mediatorAttemptPayload ?: "",
                    error = error?.toTelemetryError(),
                    configPayload = error?.noFillConfigPayload,
                )
            )
        }
    }

    // Hands an optimistic load whose creative is still loading to the coordinator and returns
    // whether it did. It reads the constructor's allowFillTransfer, needs a wrapper, a pending
    // load and an auction context, and skips wrappers that are not transferable, are destroyed or
    // are past their deadline.
    private fun depositInFlightFillIfEligible(): Boolean {
        if (!allowFillTransfer) return false

        val inFlightBanner = inFlightWrapper ?: return false
        val pendingLoad = inFlightPendingLoad ?: return false
        if (!inFlightBanner.isTransferable) return false
        if (inFlightBanner.isDestroyed) return false

        val auctionContext = inFlightAuctionContext ?: return false
        val deadline = inFlightBanner.deadline
        if (deadline?.isExpired() == true) return false

        // A wrapper with no deadline passes null here.
        val ttl = FillTtl.of(deadline?.remainingMs())

        val entry = FillEntry.InFlight(
            wrapper = inFlightBanner,
            auctionContext = auctionContext,
            auctionPayload = inFlightAuctionPayload,
            bidPayload = inFlightBanner.bidPayload,
            auctionId = auctionContext.auctionId,
            createdAt = timeProvider.elapsedRealtime(),
            ttlMs = ttl.ttlMs,
            originatingActivity = resolveOriginatingActivity(inFlightBanner),
            pendingLoad = pendingLoad,
            bidDeadlineBinding = ttl.bidDeadlineBinding,
            winningBidderWireName = inFlightBidderWireName,
            mediatorAttemptPayload = inFlightMediatorAttemptPayload,
            origin = inFlightOrigin,
            adType = adType,
        )
        // On success the in-flight references are cleared, so this manager no longer holds the
        // wrapper or its pending load.
        val deposited = coordinator.depositUncommitted(entry)
        if (deposited) {
            inFlightDeposited = true
            inFlightWrapper = null
            inFlightPendingLoad = null
            inFlightAuctionContext = null
            inFlightOrigin = null
            inFlightBidderWireName = null
        }
        return deposited
    }

    // Deposits the current, never-shown banner instead of letting it be destroyed. It skips
    // banners with an orchestration id, banners that have an impression or an error event, banners
    // that are not transferable, destroyed or past their deadline, and banners without telemetry.
    private fun depositLoadedFillIfEligible(): Boolean {
        if (!allowFillTransfer) return false

        val loaded = currentBanner ?: return false
        if (loaded.orchestrationId != null) return false
        val wrapper = loaded.wrapper
        if (wrapper.didFireImpression || currentBannerShown) return false
        if (!wrapper.isTransferable) return false
        if (wrapper.isDestroyed) return false
        if (wrapper.lastErrorEvent.value != null) return false
        val deadline = wrapper.deadline
        if (deadline?.isExpired() == true) return false

        val ttl = FillTtl.of(deadline?.remainingMs())

        val telemetry = loaded.telemetry ?: return false
        val entry = FillEntry.Loaded(
            wrapper = wrapper,
            auctionContext = telemetry.auction,
            auctionPayload = telemetry.auctionPayload,
            bidPayload = wrapper.bidPayload,
            auctionId = telemetry.auction.auctionId,
            createdAt = timeProvider.elapsedRealtime(),
            ttlMs = ttl.ttlMs,
            originatingActivity = resolveOriginatingActivity(wrapper),
            bidDeadlineBinding = ttl.bidDeadlineBinding,
            winningBidderWireName = currentBannerBidderWireName,
            mediatorAttemptPayload = telemetry.mediatorAttemptPayload,
            origin = telemetry.origin,
            adType = adType,
        )
        val deposited = coordinator.depositUncommitted(entry)
        // Clearing currentBanner makes the callers' destroy paths skip this wrapper, which now
        // belongs to the coordinator.
        if (deposited) {
            currentBanner = null
            currentBannerBidderWireName = null
        }
        return deposited
    }

    // The observer is cancelled first so that no events from the banner arrive during teardown.
    // Ending inline video resets the refresh timer. With allowDeposit false the deposit is never
    // tried, and the banner is always destroyed.
    internal fun destroyCurrentBanner(allowDeposit: Boolean = true) {
        eventObserverJob?.cancel()
        eventObserverJob = null
        if (inlineVideoActive) {
            deactivateInlineVideo()
        }
        if (!allowDeposit || !depositLoadedFillIfEligible()) {
            currentBanner?.let {
                logger.d("Destroying current banner")
                it.wrapper.setRefreshSuspensionListener(null)
                AdQualityGateHolder.notifyDestroyed(it.wrapper)
                // Destroying the banner also clears its auction's dedup entry in the loader.
                it.telemetry?.auction?.auctionId?.let(adLoader::clearAuctionDedup)
                it.wrapper.destroy()
            }
        }
        currentBanner = null
        currentBannerBidderWireName = null
    }

    // The previous auction id is read before loading, so that a success can clear that auction's
    // dedup entry. The optimistic path is used only when it is enabled and auto-refresh is off.
    private suspend fun doLoadBanner() {
        logger.d("Loading banner")
        val previousAuctionId = currentBanner?.telemetry?.auction?.auctionId

        val optimistic = optimisticLoadingEnabledProvider() && !bannerRefreshTimer.isAutoRefreshEnabled

        if (optimistic) {
            loadBannerOptimistic(previousAuctionId)
            return
        }

        try {
            when (
                val result = withContext(methodLoadInitWaitContext()) {
                    // The init-wait element is added only while a method-load timer is running;
                    // see methodLoadInitWaitContext.
                    adLoader.load(loadStartTimeMs = loadStartTimeMs.get())
                }
            ) {
                is CXResult.Success -> onBannerLoaded(result.value, previousAuctionId)
                is CXResult.Failure -> onBannerLoadFailed(result.error)
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the refresh loop's job stops normally; any other
            // exception becomes a load failure for the listener.
            throw cause
        } catch (cause: Exception) {
            logger.e("Unexpected error during banner load", cause)
            onBannerLoadFailed(cause.toCloudXError())
        }
    }

    // Puts the publisher extras into the coroutine context for the whole load. loadInFlight is
    // cleared in every case, including cancellation.
    internal suspend fun loadBanner(extras: Map<String, Any>) {
        loadInFlight = true
        emptiedWhileStopped = false
        var cancelled = false
        try {
            withContext(LoadPublisherExtras(extras)) {
                doLoadBanner()
            }
        } catch (cause: CancellationException) {
            cancelled = true
            throw cause
        } finally {
            loadInFlight = false
            // A cancelled load leaves the load token untouched.
            if (!cancelled) {
                loadToken?.finish()
            }
        }
    }

    private suspend fun loadBannerOptimistic(previousAuctionId: String?) {
        // With fill transfer and caching on, the optimistic load runs in the coordinator's scope
        // rather than this manager's scope, which destroy() cancels.
        val cacheOwnerScope = if (allowFillTransferProvider() && liveSettingsReader().cacheEnabled) {
            coordinator.detachedLoadScope
        } else {
            scope
        }
        val outcome = try {
            withContext(methodLoadInitWaitContext()) {
                adLoader.loadOrOptimistic(cacheOwnerScope, loadStartTimeMs = loadStartTimeMs.get())
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            logger.e("Unexpected error during optimistic banner load", cause)
            onBannerLoadFailed(cause.toCloudXError())
            return
        }
        // A Blocking outcome is handled like a normal load; an Optimistic one reports success at
        // fill while the creative keeps loading.
        when (outcome) {
            is OptimisticOutcome.Blocking ->
                when (val r = outcome.result) {
                    is CXResult.Success -> onBannerLoaded(r.value, previousAuctionId)
                    is CXResult.Failure -> onBannerLoadFailed(r.error)
                }
            is OptimisticOutcome.Optimistic -> {
                val loaded = outcome.loadedAd
                // A fill that arrives during inline video is not shown: its pending load is
                // cancelled, the ad is released and the listener gets a failure.
                if (inlineVideoActive) {
                    outcome.pendingLoad.cancel()
                    adLoader.release(loaded)
                    onBannerLoadFailed(
                        CloudXErrorCode.LOAD_NOT_ALLOWED_WHILE_SHOWING.toCloudXError(
                            "Unable to load a new ad while inline video is active.",
                        )
                    )
                    return
                }
                logger.i(
                    "Optimistic: onAdLoaded fired at fill (${loaded.ad.networkName}); " +
                        "creative load continues in background"
                )
                // These fields are saved before the listener is notified, so that a destroy() from
                // inside onAdLoaded can already deposit this load.
                inFlightWrapper = loaded.wrapper
                inFlightPendingLoad = outcome.pendingLoad
                val telemetry = loaded.telemetry
                inFlightAuctionContext = telemetry?.auction
                inFlightAuctionPayload = telemetry?.auctionPayload ?: ""
                inFlightMediatorAttemptPayload = telemetry?.mediatorAttemptPayload ?: ""
                inFlightOrigin = telemetry?.origin
                inFlightBidderWireName = adLoader.lastAuctionSnapshot.winningBidderWireName
                inFlightDeposited = false
                notifyLoaded(loaded, previousAuctionId)
                // The rest of the optimistic load runs in AdViewManagerLoadBannerOptimistic on
                // this manager's scope.
                optimisticJob = scope.launch {
                    AdViewManagerLoadBannerOptimistic(this@AdViewManager, loaded, outcome)()
                }
            }
        }
    }

    private fun methodLoadInitWaitContext(): CoroutineContext =
        if (loadStartTimeMs.get() > 0L) methodLoadInitWait else EmptyCoroutineContext

    // Finishes the token, clears the previous auction's dedup entry and records the metric before
    // the listener is called. Only a fill source of "auction" counts as a publisher load success
    // in the coordinator; adopted fills pass their own source. A missing auction id is sent as an
    // empty string.
    private fun notifyLoaded(
        banner: LoadedAd<AdViewWrapper>,
        previousAuctionId: String?,
        fillSource: String = "auction",
    ) {
        loadToken?.finish()
        bannerRefreshTimer.bypassVisibilityCheck = false
        previousAuctionId?.let(adLoader::clearAuctionDedup)
        if (fillSource == "auction") {
            coordinator.onPublisherLoadSuccess()
        }
        recordMethodLoad(telemetry = banner.telemetry)
        fillSourceNotifier.notifyLoadSuccess(
            adUnitId = adUnitId,
            auctionId = banner.telemetry?.auction?.auctionId.orEmpty(),
            fillSource = fillSource,
        )
        listener?.onAdLoaded(adView = banner.ad)
    }

    /**
     * Called when a banner load has succeeded and should replace any current banner.
     */
    private fun onBannerLoaded(
        newBanner: LoadedAd<AdViewWrapper>,
        previousAuctionId: String?,
    ) {
        // A rejected activation is reported as a failure only in manual mode. In auto-refresh mode
        // the method just returns, and loadBanner's finally block still finishes the token.
        if (
            !activateBanner(
                newBannerAd = newBanner,
                bidderWireName = adLoader.lastAuctionSnapshot.winningBidderWireName,
            )
        ) {
            if (!bannerRefreshTimer.isAutoRefreshEnabled) {
                onBannerLoadFailed(
                    CloudXErrorCode.LOAD_NOT_ALLOWED_WHILE_SHOWING.toCloudXError(
                        "Unable to load a new ad while inline video is active.",
                    )
                )
            }
            return
        }
        notifyLoaded(newBanner, previousAuctionId)
    }

    // Reads the provider each time, so a changed server value applies to the next reset.
    internal fun refreshDelayMillis(): Long =
        TimeUnit.SECONDS.toMillis(refreshSecondsProvider().toLong())

    // Tracks the rejection, records a MethodLoad with a LOAD_REJECTED_CONCURRENCY error, then
    // notifies the listener.
    private fun rejectLoadOverCap(cap: Int) {
        logger.w("Load rejected: per-ad-unit concurrent load cap reached ($cap)")
        metricsTelemetryTracker.track(TelemetryMetric.LoadRejectedConcurrency)
        val error = CloudXErrorCode.LOAD_REJECTED_CONCURRENCY.toCloudXError(
            "Concurrent ad load limit reached for ad unit $adUnitId.",
        )
        recordMethodLoad(error = error)
        listener?.onAdLoadFailed(adUnitId = adUnitId, error = error)
    }

    // Applies only in manual mode with no load running. It starts no method-load timer, so
    // recordMethodLoad records nothing for this load unless a timer is already running.
    fun requestReplacementAfterAdQualityBlock() {
        if (isDestroyed) return
        if (bannerRefreshTimer.isAutoRefreshEnabled) return
        if (loadInFlight) return
        scope.launch { loadBanner(publisherExtrasProvider().toMap()) }
    }

    /**
     * Null when no Activity sits in the wrapper's context chain (Application-context embed, etc.).
     */
    private fun resolveOriginatingActivity(wrapper: AdViewWrapper): Activity? {
        // Follows baseContext links up the ContextWrapper chain and stops at the first context
        // that is not a wrapper.
        var ctx: Context? = wrapper.viewContext
        while (ctx != null) {
            if (ctx is Activity) return ctx
            ctx = (ctx as? ContextWrapper)?.baseContext
        }
        return null
    }

    private fun startMethodLoadTimer() {
        // Only the first start wins, so load() can call this several times. take() discards stall
        // time gathered before the start.
        if (loadStartTimeMs.compareAndSet(0L, timeProvider.uptimeMillis())) {
            methodLoadInitWait.take()
        }
    }

    // Cancels any running loop and optimistic job, so that only one refresh loop drives this
    // manager.
    internal fun startRefreshLoop(
        loadImmediately: Boolean = true,
        recheckStopBeforeFirstLoad: Boolean = false,
    ) {
        refreshJob?.cancel()
        optimisticJob?.cancel()
        optimisticJob = null
        refreshJob = scope.launch {
            runRefreshLoop(
                loadImmediately = loadImmediately,
                scope = this,
                recheckStopBeforeFirstLoad = recheckStopBeforeFirstLoad,
            )
        }
    }

    /**
     * Live-settings check: when the current server config disables auto-refresh,
     * pause the refresh loop.
     */
    internal fun stopIfServerDisabled(): Boolean {
        // Uses the live provider, so it can stop a loop that was started under an earlier config.
        if (!autoRefreshDisabledProvider()) return false
        logger.i("Auto-refresh disabled by the current server config; stopping the refresh loop")
        bannerRefreshTimer.pause()
        return true
    }

    override fun destroy() {
        // Set first, so that load() and quality-block replacements called during teardown return
        // at once.
        isDestroyed = true
        // Runs before scope.cancel(), so the in-flight wrapper and its pending load reach the
        // coordinator before this manager's jobs are cancelled.
        depositInFlightFillIfEligible()
        loadToken?.finish()
        scope.cancel()
        listener = null
        revenueListener = null
        // Deposit is allowed here, so an unshown banner can outlive this manager in the
        // coordinator.
        destroyCurrentBanner()
        bannerRefreshTimer.destroy()
    }

    /**
     * Loads a new banner.
     * If auto-refresh is enabled or a load is already in flight, does nothing;
     * a loaded banner that was not shown yet is reported as loaded again.
     */
    fun load() {
        if (isDestroyed) {
            logger.w("load() called after destroy()")
            return
        }
        // Auto-refresh that is meant to be stopped from the start gives way to this manual load.
        if (bannerRefreshTimer.isAutoRefreshEnabled && autoRefreshStoppedAtStart()) {
            // Rechecked right away, so a stopped-at-start unit falls through to the manual path
            // below.
            stopAutoRefresh()
        }
        if (bannerRefreshTimer.isAutoRefreshEnabled) {
            logger.w("Unable to load a new ad. Auto-refresh is enabled.")
            metricsTelemetryTracker.track(TelemetryMetric.LoadRejectedAutoRefresh)
            return
        }
        if (loadInFlight) {
            logger.w("Ad already loading")
            metricsTelemetryTracker.track(TelemetryMetric.LoadRejectedInflight)
            return
        }
        val currentBanner = currentBanner
        // An unshown banner counts as a served cached load: the timer starts and is recorded at
        // once, giving a near-zero duration.
        if (currentBanner != null && !currentBannerShown) {
            logger.w("Ad already loaded")
            metricsTelemetryTracker.track(TelemetryMetric.LoadServedCached)
            startMethodLoadTimer()
            recordMethodLoad(telemetry = currentBanner.telemetry)
            listener?.onAdLoaded(adView = currentBanner.ad)
            return
        }
        startMethodLoadTimer()

        loadToken?.finish()
        loadToken = null

        val extras = publisherExtrasProvider().toMap()
        // Adoption is skipped when the extras carry auction targeting, so that targeted requests
        // always run a fresh auction.
        if (allowFillTransferProvider() && !extras.carriesAuctionTargeting()) {
            val adopted = coordinator.adoptUncommitted(adType)
            if (adopted != null) {
                val adoptedBanner = adopted.wrapper as? AdViewWrapper
                val adoptDeadline = adoptedBanner?.deadline
                // An adopted fill past its deadline is tracked as expired, has its dedup entry
                // cleared, debits the preload commit and is destroyed before falling through.
                if (adoptedBanner != null && adoptDeadline?.isExpired() == true) {
                    logger.i("Adopted fill is past its bid deadline — discarding (auction=${adopted.auctionId})")
                    adLoader.trackExpiry(
                        telemetry = AdLoadTelemetry(
                            auction = adopted.auctionContext,
                            auctionPayload = adopted.auctionPayload,
                            bidPayload = adopted.bidPayload,
                            mediatorAttemptPayload = adopted.mediatorAttemptPayload,
                            heldSince = adopted.heldSince,
                            origin = adopted.origin,
                        ),
                        source = TelemetryMetric.AdExpired.Source.AdoptionPastDeadline,
                    )
                    adLoader.clearAuctionDedup(adopted.auctionId)
                    coordinator.debitPreloadCommit(adopted)
                    adopted.wrapper.trackDestroyed(reason = "adopt_bid_expired")
                    adopted.wrapper.destroy()
                    // fall through to wire a fresh load
                } else if (adoptedBanner != null) {
                    adLoader.clearAuctionDedup(adopted.auctionId)
                    // The adopted wrapper is rebound to this manager's container before attaching,
                    // and the old banner is cleared afterwards, possibly by deposit.
                    adViewContainer?.let { adoptedBanner.rebindAdViewContainer(it) }
                    adoptedBanner.attachToAdViewContainer()
                    destroyCurrentBanner()
                    val telemetry = AdLoadTelemetry(
                        auction = adopted.auctionContext,
                        auctionPayload = adopted.auctionPayload,
                        bidPayload = adopted.bidPayload,
                        mediatorAttemptPayload = adopted.mediatorAttemptPayload,
                        heldSince = AppBackgroundLatch.mark(),
                        origin = adopted.origin,
                    )
                    val banner = LoadedAd(
                        wrapper = adoptedBanner,
                        ad = adoptedBanner.currentAdSnapshot,
                        telemetry = telemetry,
                        AdOrigin.CLOUDX_AUCTION,
                    )
                    // Here the listener is notified before observation begins, whereas
                    // onBannerLoaded activates first and notifies after.
                    notifyLoaded(banner, previousAuctionId = null, fillSource = adopted.source)
                    observeBannerEvents(banner, adopted.winningBidderWireName)
                    adoptedBanner.onVisibleInAdViewContainer()
                    logger.i("Adopted preserved fill (auction=${adopted.auctionId})")
                    return
                } else {
                    // A wrapper of another type cannot be shown here: destroy it and
                    // fall through to a fresh load.
                    coordinator.debitPreloadCommit(adopted)
                    logger.e("Adopted fill wrapper type mismatch for $adUnitId — destroying orphan")
                    adopted.wrapper.trackDestroyed(reason = "adopt_type_mismatch")
                    adopted.wrapper.destroy()
                }
            }
        }

        // Has no effect when the timer started above is still running.
        startMethodLoadTimer()
        val maxConcurrentLoads = liveSettingsReader().maxConcurrentLoads
        // A null token means the live concurrency cap is reached; the request is rejected and no
        // loop is started.
        val publisherToken = coordinator.tryBeginPublisherLoad(maxConcurrentLoads)
        if (publisherToken == null) {
            rejectLoadOverCap(maxConcurrentLoads)
            return
        }
        loadToken = publisherToken
        // Set before the loop's first load begins, so a second load() call in the gap is turned
        // away as already loading.
        loadInFlight = true
        publisherLoadExtras = extras
        // A manual load runs through the refresh loop with an immediate first load.
        startRefreshLoop(loadImmediately = true)
    }

    // Ignored when the server config disables refresh. It cancels any optimistic job and resumes
    // the timer, but starts no loop during inline video. A loop is started when none is running,
    // or when the view was emptied while stopped and holds no banner and no load is running.
    fun startAutoRefresh() {
        if (autoRefreshDisabledProvider()) {
            logger.w("Ignoring startAutoRefresh(): auto-refresh is disabled for this ad unit by server configuration. Call load() to request an ad instead.")
            return
        }
        logger.i("Starting auto-refresh")
        optimisticJob?.cancel()
        optimisticJob = null
        bannerRefreshTimer.resume()
        if (inlineVideoActive) return
        val needsLoadKick = emptiedWhileStopped &&
            currentBanner == null &&
            !loadInFlight
        if ((needsLoadKick || refreshJob?.isActive != true)) {
            startRefreshLoop(loadImmediately = true)
        }
    }

    // Only pauses the timer; the current banner, the refresh job and any load in flight are left
    // running.
    fun stopAutoRefresh() {
        logger.i("Stopping auto-refresh")
        bannerRefreshTimer.pause()
    }
}
