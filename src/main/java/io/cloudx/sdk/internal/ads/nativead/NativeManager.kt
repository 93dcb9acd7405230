package io.cloudx.sdk.internal.ads.nativead

import androidx.lifecycle.Lifecycle
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.noFillConfigPayload
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.LoadInitWait
import io.cloudx.sdk.internal.ads.LoadPublisherExtras
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.FillTtl
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.coordinator.carriesAuctionTargeting
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.common.service.processLifecycleEvents
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.loadFailureAuctionContext
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * internal NativeManager for Native ads
 */
internal class NativeManager internal constructor(
    internal val adUnitId: String,
    internal val adLoader: AdLoader<NativeWrapper>,
    internal val timeProvider: TimeProviderService = TimeProviderService(),
    private val appLifecycleEvents: Flow<Lifecycle.Event> = processLifecycleEvents(),
    /** Whether loaded fills may be cached; used for the fixed settings when no live settings are given. */
    private val cacheEnabledProvider: () -> Boolean = { false },
    /** Notified when a load succeeds. */
    private val fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    /** Per-ad-unit publisher-load cap for the fixed settings. */
    private val maxConcurrentLoads: Int = 0,
    /** Preload rule for the fixed settings. */
    private val preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
    /**
     * Live settings source read on each decision. When null, fixed settings are built from the
     * parameters above.
     */
    private val liveSettings: (() -> AdUnitLiveSettings)? = null,
    /** Publisher extras passed into each load. */
    private val publisherExtrasProvider: () -> Map<String, Any> = { emptyMap() },
) : CloudXDestroyable {

    private var isDestroyed = false

    // Concurrent load prevention
    internal var loadJob: Job? = null
    private var loadToken: AdUnitCoordinator.LoadToken? =
        null

    // Loaded ad (null = nothing loaded). Everything the ad is bound to — ad, wrapper, telemetry,
    // origin — lives in one [LoadedAd]. Set by load() and preserved-fill adoption; cleared by
    // detachCurrent().
    internal var currentAd: LoadedAd<NativeWrapper>? = null
        private set

    private var currentBidderWireName: String? = null

    private var eventObserverJob: Job? = null

    // Per-ad expiration timer and the current ad's deadline (null when the wrapper declares none).
    internal var expirationJob: Job? = null
    internal var expirationDeadline: BidDeadline? = null

    /**
     * Latches once expiry has been handled for the current ad, so it is reported at most once.
     * Reset in [detachCurrent] and on a fresh [armExpiration].
     */
    internal var expiryDelivered = false

    /**
     * Set once the current ad has been closed; a closed ad counts as stale.
     */
    internal var closeDelivered = false

    /**
     * Watches the process foreground state while a loaded ad is held, so the expiration timer
     * can be paused on background and resumed on foreground. Started in [observeForegroundState],
     * cancelled in [detachCurrent].
     */
    private var foregroundObserverJob: Job? = null

    // Set once the current ad's impression has been observed; reset in observeEvents().
    internal var currentImpressionFired = false

    /** Whether the ad has already fired an impression. */
    private fun wasImpressed(loadedAd: LoadedAd<NativeWrapper>): Boolean =
        loadedAd.wrapper.didFireImpression || currentImpressionFired

    companion object {
        /** Star ratings below this are not shown. */
        private const val MIN_VISIBLE_STAR_RATING = 3.0
    }
    // Init-wait time subtracted from the method-load duration — see LoadInitWait.
    private val methodLoadInitWait = LoadInitWait()
    var nativeAdListener: CloudXNativeAdListener? = null
    var revenueListener: CloudXAdRevenueListener? = null

    internal val logger = CXLogger.forAdUnit("NativeManager", adUnitId)

    /** Per-ad-unit load coordinator. */
    internal val coordinator = AdUnitCoordinators.forAdUnit(adUnitId)

    /** Manager-private main-thread scope. */
    private val scope = ThreadUtils.createMainScope("NativeManager")

    /**
     * Settings read on each decision. Without a live provider, fixed settings are built from the
     * constructor parameters.
     */
    internal val liveSettingsReader: () -> AdUnitLiveSettings =
        liveSettings
            ?: AdUnitLiveSettings.fixed(cacheEnabledProvider, maxConcurrentLoads, preloadConfig, 0L)

    // Start time of the pending load() call for the method-load metric (0 = none).
    internal val loadStartTimeMs = AtomicLong(0L)

    init {
        // The coordinator reads its cache gate from the live settings.
        coordinator.setCacheEnabledProvider(
            AdUnitLiveSettings.cacheGate(
                liveSettingsReader
            )
        )
    }


    /**
     * Arms the per-ad expiration timer for [loadedAd] against its deadline. No timer runs when
     * the ad has no deadline.
     */
    private fun armExpiration(loadedAd: LoadedAd<NativeWrapper>) {
        // The previous timer is cancelled first so it cannot fire expiry for the new ad.
        expirationJob?.cancel()
        expirationDeadline = loadedAd.wrapper.deadline
        // New ad — clear the latches before arming its timer.
        expiryDelivered = false
        closeDelivered = false
        scheduleExpiration(loadedAd)
    }

    /**
     * Starts the expiration countdown against [expirationDeadline]. No-op when there is no
     * deadline.
     */
    private fun scheduleExpiration(loadedAd: LoadedAd<NativeWrapper>) {
        // An ad with no deadline never expires by timer; it can still go stale through the partner
        // flags.
        val deadline = expirationDeadline ?: return
        expirationJob = scope.launch {
            scheduleExpiration(deadline = deadline, loadedAd = loadedAd)
        }
    }

    /**
     * Deposits the current ad into the coordinator as a preserved fill when it is unseen, not
     * stale, transferable and error-free. Returns true when ownership moved to the coordinator.
     */
    private fun depositLoadedFillIfEligible(): Boolean {
        val loadedAd = currentAd ?: return false
        val nativeAdAdapterWrapper = loadedAd.wrapper
        // An ad is deposited only if the next publisher could still show it. Seen, stale,
        // non-transferable, destroyed or errored wrappers are always destroyed instead.
        if (wasImpressed(loadedAd) || isStale(loadedAd) ||
            !nativeAdAdapterWrapper.isTransferable || nativeAdAdapterWrapper.isDestroyed ||
            nativeAdAdapterWrapper.lastErrorEvent.value != null
        ) {
            return false
        }
        // The remaining deadline is converted into the TTL of the fill, so a deposited fill keeps
        // the same expiry it had here and does not get a fresh lifetime.
        val spent = FillTtl.of(nativeAdAdapterWrapper.deadline?.remainingMs())
        // Without telemetry the fill cannot be rebuilt for adoption, so the ad falls back to being
        // destroyed by the caller.
        val telemetry = loadedAd.telemetry ?: return false
        val auctionTelemetry = telemetry.auction
        return coordinator.depositUncommitted(
            FillEntry.Loaded(
                wrapper = nativeAdAdapterWrapper,
                auctionContext = auctionTelemetry,
                auctionPayload = telemetry.auctionPayload,
                bidPayload = nativeAdAdapterWrapper.bidPayload,
                auctionId = auctionTelemetry.auctionId,
                createdAt = timeProvider.elapsedRealtime(),
                ttlMs = spent.ttlMs,
                originatingActivity = null,
                bidDeadlineBinding = spent.bidDeadlineBinding,
                winningBidderWireName = currentBidderWireName,
                mediatorAttemptPayload = telemetry.mediatorAttemptPayload,
                origin = telemetry.origin,
                adType = AdType.Native
            )
        ).also { deposited ->
            if (deposited) {
                // Ownership moved to the coordinator.
                this.currentAd = null
                currentBidderWireName = null
            }
        }
    }

    /**
     * Detaches and destroys the current ad. When [allowDeposit] is true, an eligible fill is
     * deposited into the coordinator instead of being destroyed.
     *
     * [allowDeposit] = false is used when the ad quality gate revokes the current ad.
     */
    private fun destroyCurrent(allowDeposit: Boolean = true) {
        // After a successful deposit, currentAd is already null. detachCurrent() then only cancels
        // the observers and timers and returns null, so the deposited wrapper is never destroyed
        // here.
        if (allowDeposit && depositLoadedFillIfEligible()) {
            detachCurrent()
        } else {
            // The expiry loss is reported before detaching, because detachCurrent() clears
            // currentAd and the expiryDelivered latch.
            reportUndepositedExpiryLoss()
            detachCurrent()?.destroy()
        }
    }

    /** Cancels observers and clears expiration metadata, transferring wrapper ownership to the caller. */
    internal fun detachCurrent(): NativeWrapper? {
        eventObserverJob?.cancel()
        eventObserverJob = null
        expirationJob?.cancel()
        expirationJob = null
        foregroundObserverJob?.cancel()
        foregroundObserverJob = null
        expirationDeadline = null
        expiryDelivered = false
        closeDelivered = false
        val wrapper = currentAd?.wrapper
        // The quality gate is told the wrapper is gone even when ownership passes to the caller or
        // the coordinator.
        wrapper?.let { AdQualityGateHolder.notifyDestroyed(it) }
        currentAd = null
        currentBidderWireName = null
        return wrapper
    }

    /** Fails the load after a render failure and destroys the freshly attached ad. */
    private fun failRenderedLoad(
        failure: NativeRenderFailure,
        failedLoadJob: Job?,
    ) {
        logger.e(failure.error.formattedMessage)
        recordMethodLoad(error = failure.error)
        // Release the auction dedup so a later load can run the auction again.
        clearDedupForFill(currentAd)
        val wrapper = detachCurrent()
        // The bound assets are cleared before the wrapper is destroyed, and only while the view
        // still shows this ad's assets.
        failure.nativeAd?.let { nativeAd ->
            clearRenderedAssetsIfOwned(failure.adView, nativeAd)
        }
        wrapper?.destroy()
        // loadJob is cleared only when it is the failing load, so a failure on the cached or
        // adopted path, where failedLoadJob is null, cannot drop a newer in-flight load.
        if (loadJob === failedLoadJob) loadJob = null
        nativeAdListener?.onNativeAdLoadFailed(adUnitId, failure.error)
    }

    /**
     * Clears the assets rendered into [view], but only while they still belong to [assets].
     */
    private fun clearRenderedAssetsIfOwned(
        view: CloudXNativeAdView,
        assets: CloudXNativeAd,
    ) {
        // The view is cleared only when it still shows these assets, so a view that has since
        // rendered another ad is left alone.
        if (view.renderedNativeAd !== assets) return
        view.titleView?.text = null
        view.bodyView?.text = null
        view.advertiserView?.text = null
        (view.callToActionView as? TextView)?.text = null
        view.callToActionView?.visibility = View.GONE
        view.iconView?.setImageDrawable(null)
        view.iconView?.visibility = View.GONE
        view.mediaContentViewGroup?.apply {
            removeAllViews()
            visibility = View.GONE
        }
        view.optionsContentViewGroup?.apply {
            removeAllViews()
            visibility = View.GONE
        }
        view.starRatingContentViewGroup?.apply {
            removeAllViews()
            visibility = View.GONE
        }
        view.renderedNativeAd = null
    }

    /**
     * Has the loaded ad died? True when the partner marked it expired or closed it, when it was
     * closed, or when its deadline passed before an impression fired.
     */
    private fun isStale(loadedAd: LoadedAd<NativeWrapper>): Boolean =
        loadedAd.wrapper.loadedNativeAd?.isExpired == true ||
            loadedAd.wrapper.isPartnerExpired ||
            loadedAd.wrapper.isPartnerClosed ||
            closeDelivered ||
            ((loadedAd.wrapper.deadline?.isExpired() == true) && !wasImpressed(loadedAd))

    /**
     * Pauses the expiration countdown when the app backgrounds (cancels [expirationJob]
     * but keeps [expirationDeadline]).
     */
    internal fun pauseExpirationTimer() {
        val job = expirationJob ?: return
        // Only the job is dropped; expirationDeadline is kept so resumeExpirationTimer can arm the
        // countdown again against the same absolute deadline.
        if (!job.isActive) return          // already fired or cancelled — nothing to pause
        job.cancel()
        expirationJob = null
        logger.d("Expiration timer paused (app backgrounded)")
    }

    /** Method-load metric: duration since the load() anchor minus init wait, with the outcome. */
    private fun recordMethodLoad(telemetry: AdLoadTelemetry? = null, error: CloudXError? = null) {
        // getAndSet records the metric at most once per anchor. A second outcome for the same load
        // finds 0 and records nothing.
        val startMs = loadStartTimeMs.getAndSet(0L)
        if (startMs > 0L) {
            val initWaitMs = methodLoadInitWait.take()
            TelemetryMetricsCollector.instance.track(
                TelemetryMetric.MethodLoad(
                    (timeProvider.uptimeMillis() - startMs - initWaitMs).coerceAtLeast(0L),
                    telemetry?.auction ?: loadFailureAuctionContext(adUnitId, AdType.Native),
                    telemetry?.auctionPayload.orEmpty(),
                    telemetry?.mediatorAttemptPayload.orEmpty(),
                    error?.toTelemetryError(),
                    error?.noFillConfigPayload
                )
            )
        }
    }

    /** Fails a load that exceeds the per-ad-unit concurrent load cap. */
    private fun rejectLoadOverCap(cap: Int) {
        logger.w("Load rejected: per-ad-unit concurrent load cap reached ($cap)")
        TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadRejectedConcurrency)
        val error = CloudXErrorCode.LOAD_REJECTED_CONCURRENCY.toCloudXError(
            "Concurrent ad load limit reached for ad unit $adUnitId."
        )
        recordMethodLoad(null, error)
        nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
    }

    /** Reports an expiry; only auction-origin ads are tracked. */
    private fun reportExpiry(
        telemetry: AdLoadTelemetry?,
        source: TelemetryMetric.AdExpired.Source,
        origin: AdOrigin
    ) {
        if (origin == AdOrigin.CLOUDX_AUCTION) {
            adLoader.trackExpiry(telemetry, source)
        }
    }

    /** Reports an unseen current ad destroyed past its deadline as expired. */
    private fun reportUndepositedExpiryLoss() {
        val loadedAd = currentAd ?: return
        if (!expiryDelivered && !wasImpressed(loadedAd)) {
            // A partner-closed ad is never reported as expired, which matches the other expiry
            // paths.
            if (loadedAd.wrapper.isPartnerClosed) return
            if (loadedAd.wrapper.deadline?.isExpired() == true) {
                expiryDelivered = true
                logger.i("Native ad destroyed past its deadline having never been seen")
                reportExpiry(
                    loadedAd.telemetry,
                    TelemetryMetric.AdExpired.Source.DestroyPastDeadline,
                    loadedAd.origin
                )
            }
        }
    }

    /**
     * Releases the auction dedup for [loadedAd]'s auction, or for the last auction when its
     * telemetry carries none.
     */
    internal fun clearDedupForFill(loadedAd: LoadedAd<NativeWrapper>?) {
        if (loadedAd == null) return
        val auctionId = loadedAd.telemetry?.auction?.auctionId
        if (auctionId != null) {
            adLoader.clearAuctionDedup(auctionId)
        } else {
            // Without an auction id in the telemetry, the most recent auction is released instead.
            adLoader.lastAuctionSnapshot.context?.auctionId?.let { adLoader.clearAuctionDedup(it) }
        }
    }

    /** Releases the current ad, the listeners and the manager scope. */
    override fun destroy() {
        isDestroyed = true

        // The dedup is released before destroyCurrent(), because depositing or detaching clears
        // currentAd.
        clearDedupForFill(currentAd)
        destroyCurrent()
        // Drop the listener references so a late partner callback cannot reach the
        // publisher after destroy() returns.
        nativeAdListener = null
        revenueListener = null
        // The load token is finished before the scope is cancelled. This returns a held
        // concurrency slot even if the load coroutine's finally block does not run.
        loadToken?.finish()
        scope.cancel()
    }

    /**
     * Destroys the current ad when it belongs to the same ad unit as [ad]; otherwise a no-op.
     */
    fun destroyAd(ad: CloudXAd) {
        val loadedAd = currentAd ?: return
        // Ads are matched only by ad unit id, so any ad of this unit destroys the current ad.
        if (loadedAd.ad.adUnitId == ad.adUnitId) {
            clearDedupForFill(loadedAd)
            destroyCurrent()
        }
    }

    // Warns when the manager is collected without destroy() having been called.
    protected fun finalize() {
        if (!isDestroyed) {
            CXLogger.w(
                "NativeManager",
                "NativeManager for $adUnitId was garbage-collected without destroy() being called. " +
                    "Always call destroy() to release ad resources."
            )
        }
    }

    fun load(adView: CloudXNativeAdView?) {
        if (isDestroyed) {
            logger.w("load() called after destroy()")
            return
        }

        // Capture the method-load anchor at load() entry.
        if (loadStartTimeMs.compareAndSet(0L, timeProvider.uptimeMillis())) {
            // Anchor just set — reset the init-wait measurement.
            methodLoadInitWait.take()
        }

        // Check for concurrent load
        val currentLoadJob = loadJob
        // A second load() while one is in flight is dropped without calling the listener. Only the
        // in-flight rejection metric records it.
        if (currentLoadJob != null && currentLoadJob.isActive) {
            logger.w("Ad already loading")
            TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadRejectedInflight)
            return
        }

        val existingAd = currentAd
        if (existingAd != null) {
            if (isStale(existingAd)) {
                logger.i("Discarding stale loaded ad before reloading")
                // An impressed, already reported or partner-closed ad is discarded without an
                // expiry report, so each ad counts as expired at most once.
                if (!wasImpressed(existingAd) && !expiryDelivered && !existingAd.wrapper.isPartnerClosed) {
                    expiryDelivered = true
                    logger.i("Stale native ad discarded on reload")
                    reportExpiry(
                        existingAd.telemetry,
                        TelemetryMetric.AdExpired.Source.StaleOnReload,
                        existingAd.origin
                    )
                }
                clearDedupForFill(existingAd)
                destroyCurrent()
            } else {
                logger.w("Ad already loaded")
                // Served from the already-loaded ad; no new load.
                TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadServedCached)
                // An ad that is already loaded is rendered again into the new view. A render
                // failure fails this call and also destroys the cached ad.
                if (adView != null) {
                    val failure = renderIntoView(existingAd.wrapper, adView)
                    if (failure != null) {
                        failRenderedLoad(failure, failedLoadJob = null)
                        return
                    }
                }
                recordMethodLoad(existingAd.telemetry)
                // The callback is posted, not called directly, so the publisher always receives
                // onNativeAdLoaded after load() returns, just as with an async load.
                scope.launch { nativeAdListener?.onNativeAdLoaded(adView, existingAd.ad) }
                return
            }
        }

        // Release the previous load token
        loadToken?.finish()
        loadToken = null

        val extras = publisherExtrasProvider().toMap()
        // Extras carrying auction targeting skip preserved-fill adoption.
        val adopted: FillEntry? =
            if (extras.carriesAuctionTargeting()) null
            else coordinator.adoptUncommitted(AdType.Native)
        if (adopted != null) {
            val adoptedWrapper = adopted.wrapper as? NativeAdapterWrapper
            if (adoptedWrapper != null) {
                // Staleness is checked here directly and not through isStale(), because
                // closeDelivered and the impression latch belong to the current ad, not to the
                // adopted one.
                val adoptDeadlineExpired = adoptedWrapper.deadline?.isExpired() == true
                val adoptPartnerClosed = adoptedWrapper.isPartnerClosed
                val adoptPartnerDeclaredDead =
                    adoptPartnerClosed || adoptedWrapper.isPartnerExpired
                val adoptRenderedPartnerExpired = adoptedWrapper.loadedNativeAd?.isExpired == true
                val adoptIsStale = adoptDeadlineExpired || adoptPartnerDeclaredDead ||
                    adoptRenderedPartnerExpired
                if (!adoptIsStale) {
                    // The adopted auction's dedup is released before destroyCurrent(), so
                    // destroying or depositing the old ad cannot collide with the incoming auction
                    // id.
                    adLoader.clearAuctionDedup(adopted.auctionId)
                    destroyCurrent()
                    val telemetry = AdLoadTelemetry(
                        auction = adopted.auctionContext,
                        auctionPayload = adopted.auctionPayload,
                        bidPayload = adopted.bidPayload,
                        mediatorAttemptPayload = adopted.mediatorAttemptPayload,
                        heldSince = AppBackgroundLatch.mark(),
                        origin = adopted.origin
                    )
                    val loadedAd = LoadedAd(
                        wrapper = adoptedWrapper,
                        ad = adoptedWrapper.currentAdSnapshot,
                        telemetry = telemetry,
                        origin = AdOrigin.CLOUDX_AUCTION
                    )
                    currentAd = loadedAd
                    installAdQualityRevoker(loadedAd)
                    // loadJob is null because no load coroutine exists for an adopted fill, so
                    // nothing should be cleared or cancelled through it.
                    observeEvents(loadedAd, loadJob = null, bidderWireName = adopted.winningBidderWireName)
                    armExpiration(loadedAd)
                    observeForegroundState(loadedAd)
                    if (adView != null) {
                        val failure = renderIntoView(adoptedWrapper, adView)
                        if (failure != null) {
                            failRenderedLoad(failure, failedLoadJob = null)
                            // The anchor is reset after failRenderedLoad, which has already
                            // recorded the metric, so a later load() starts a fresh measurement.
                            loadStartTimeMs.set(0L)
                            return
                        }
                    }
                    recordMethodLoad(telemetry)
                    fillSourceNotifier.notifyLoadSuccess(adUnitId, adopted.auctionId, adopted.source)
                    logger.i("Adopted preserved fill (auction=${adopted.auctionId})")
                    scope.launch { nativeAdListener?.onNativeAdLoaded(adView, loadedAd.ad) }
                    return
                }
                val reason = when {
                    adoptDeadlineExpired -> "adopt_bid_expired"
                    else -> "adopt_stale"
                }
                logger.i("Adopted fill is stale ($reason) — discarding (auction=${adopted.auctionId})")
                // A fill the partner closed is not counted as expired. Every other stale fill is
                // reported with the AdoptionPastDeadline source.
                if (!adoptPartnerClosed) {
                    reportExpiry(
                        AdLoadTelemetry(
                            auction = adopted.auctionContext,
                            auctionPayload = adopted.auctionPayload,
                            bidPayload = adopted.bidPayload,
                            mediatorAttemptPayload = adopted.mediatorAttemptPayload,
                            origin = adopted.origin,
                            heldSince = adopted.heldSince
                        ),
                        TelemetryMetric.AdExpired.Source.AdoptionPastDeadline,
                        AdOrigin.CLOUDX_AUCTION
                    )
                }
                adLoader.clearAuctionDedup(adopted.auctionId)
                // The preload commit is debited for every discarded adopted fill, stale or of the
                // wrong type, so the coordinator's preload accounting does not keep counting a
                // fill that no longer exists.
                coordinator.debitPreloadCommit(adopted)
                adoptedWrapper.trackDestroyed(reason)
                adoptedWrapper.destroy()
            } else {
                // The adopted fill is not a native wrapper: retire it.
                coordinator.debitPreloadCommit(adopted)
                logger.e("Adopted fill wrapper type mismatch for $adUnitId — destroying orphan")
                adopted.wrapper.trackDestroyed("adopt_type_mismatch")
                adopted.wrapper.destroy()
            }
        }
        logger.i("Loading native ad")
        // Auction id of the previous load, released once the new load delivers an ad.
        val supersededAuctionId = adLoader.lastAuctionSnapshot.context?.auctionId
        // Per-ad-unit publisher-load cap.
        val maxConcurrent = liveSettingsReader().maxConcurrentLoads
        // tryBeginPublisherLoad returns null when the cap is reached. The cap is read from the
        // live settings at each load, so a change takes effect on the next call.
        val concurrentAdmission = coordinator.tryBeginPublisherLoad(maxConcurrent)
        if (concurrentAdmission == null) { rejectLoadOverCap(maxConcurrent); return }
        loadToken = concurrentAdmission
        loadJob = scope.launch {
            // The job is captured so failRenderedLoad clears loadJob only while it still points at
            // this load.
            val myLoadJob = coroutineContext[Job]
            try {
                // Carry the publisher extras into the load.
                when (val result = withContext(methodLoadInitWait + LoadPublisherExtras(extras)) {
                    loadFromStart()
                }) {
                    is CXResult.Success -> {
                        val loadedAd = result.value
                        // An ad that arrives past its bid deadline fails the load.
                        if (loadedAd.wrapper.deadline?.isExpired() == true) {
                            logger.w("Native ad loaded past its bid deadline — failing the load")
                            val expiredError = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(
                                "Ad expired before the load completed"
                            )
                            reportExpiry(loadedAd.telemetry, TelemetryMetric.AdExpired.Source.LoadPastDeadline, loadedAd.origin)
                            adLoader.release(loadedAd)
                            // The superseded auction's dedup is released on this path too, because
                            // the previous auction is done with either way.
                            if (supersededAuctionId != null) adLoader.clearAuctionDedup(supersededAuctionId)
                            recordMethodLoad(loadedAd.telemetry, expiredError)
                            nativeAdListener?.onNativeAdLoadFailed(adUnitId, expiredError)
                            return@launch
                        }
                        // The previous auction's dedup is released before the old ad is destroyed,
                        // so the new fill replaces it cleanly and a later load is not blocked by a
                        // finished auction.
                        if (supersededAuctionId != null) adLoader.clearAuctionDedup(supersededAuctionId)
                        // The previous ad is destroyed, or deposited when eligible, before the new
                        // one becomes current, so only one ad is ever attached to this manager.
                        destroyCurrent()
                        currentAd = loadedAd
                        installAdQualityRevoker(loadedAd)
                        // Only auction-won ads carry a winning bidder.
                        val bidderName = if (loadedAd.origin == AdOrigin.CLOUDX_AUCTION) {
                            loadedAd.winningBidderWireName
                                ?: adLoader.lastAuctionSnapshot.winningBidderWireName
                        } else {
                            null
                        }
                        observeEvents(loadedAd, loadJob = myLoadJob, bidderWireName = bidderName)
                        armExpiration(loadedAd)
                        observeForegroundState(loadedAd)
                        // render
                        val renderFailure = adView?.let { renderIntoView(loadedAd.wrapper, it) }
                        if (renderFailure != null) {
                            failRenderedLoad(renderFailure, myLoadJob)
                            return@launch
                        } else {
                            coordinator.onPublisherLoadSuccess()
                            recordMethodLoad(loadedAd.telemetry)
                            fillSourceNotifier.notifyLoadSuccess(
                                adUnitId, loadedAd.telemetry?.auction?.auctionId.orEmpty(), "auction"
                            )
                            nativeAdListener?.onNativeAdLoaded(adView, loadedAd.ad)
                        }
                    }
                    is CXResult.Failure -> {
                        val error = result.error
                        logger.e("Native ad load failed: ${error.formattedMessage}", error.cause)
                        recordMethodLoad(error = error)
                        nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled and is not turned
                // into a load failure sent to the publisher.
                throw e
            } catch (e: Exception) {
                logger.e("Unexpected error during native ad load", e)
                val cloudxError = e.toCloudXError()
                recordMethodLoad(error = cloudxError)
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, cloudxError)
            } finally {
                // This finish runs on success, failure, exception and cancellation, so the
                // per-ad-unit concurrency slot is always returned. The token is read from the
                // field, so a load that started later holds the slot it finishes.
                loadToken?.finish()
            }
        }
    }

    fun render(adView: CloudXNativeAdView, ad: CloudXAd) {
        val loadedAd = this.currentAd
        if (loadedAd == null) {
            val error = CloudXErrorCode.AD_NOT_READY.toCloudXError(
                "render() called but no ad is loaded"
            )
            logger.e(error.formattedMessage)
            return
        }
        val current = loadedAd.ad
        // The ad is matched by unit, network and revenue. No identity check is made.
        if (ad.adUnitId != current.adUnitId || ad.networkName != current.networkName ||
            ad.revenue != current.revenue
        ) {
            val error = CloudXErrorCode.AD_NOT_READY.toCloudXError(
                "render() called with a stale or mismatched ad object"
            )
            logger.e(error.formattedMessage)
            return
        }
        // A stale ad is not bound to the view.
        if (isStale(loadedAd)) {
            val error = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(
                "Native ad is expired and cannot be rendered"
            )
            logger.e(error.formattedMessage)
            // The expiry is delivered through fireExpired, which sends it at most once, instead of
            // failing silently.
            fireExpired(loadedAd)
            return
        }
        run {
            val preparationFailure = renderIntoView(loadedAd.wrapper, adView)
            preparationFailure?.let { failure ->
                logger.e(failure.error.formattedMessage)
                // Undo the assets bound before the failure.
                failure.nativeAd?.let { loaded -> clearRenderedAssetsIfOwned(failure.adView, loaded) }
            }

        }
    }

    /** A render failure, with the native ad whose assets were already bound, if any. */
    private data class NativeRenderFailure(
        val error: CloudXError,
        val adView: CloudXNativeAdView,
        val nativeAd: CloudXNativeAd?
    )

    /** Binds the loaded native assets into [adView] and returns a failure instead of throwing. */
    private fun renderIntoView(
        wrapper: NativeWrapper,
        adView: CloudXNativeAdView
    ): NativeRenderFailure? {
        val loadedNativeAd = wrapper.loadedNativeAd ?: return NativeRenderFailure(
            CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError(
                "Cannot render: native ad assets not available"
            ),
            adView,
            nativeAd = null
        )

        /**
         * Missing text assets are written as empty strings so text from a previously rendered ad
         * does not remain in the view.
         */
        adView.titleView?.text = loadedNativeAd.title ?: ""
        adView.bodyView?.text = loadedNativeAd.body ?: ""
        adView.advertiserView?.text = loadedNativeAd.advertiser ?: ""
        (adView.callToActionView as? TextView)?.text = loadedNativeAd.callToAction ?: ""
        adView.callToActionView?.visibility =
            if (loadedNativeAd.callToAction != null) View.VISIBLE else View.GONE

        if (NativeImageAssetBinder.bind(adView.iconView, loadedNativeAd.icon)) {
            adView.iconView?.visibility = View.VISIBLE
        } else {
            adView.iconView?.visibility = View.GONE
        }

        loadedNativeAd.mediaView?.let { mediaView ->
            adView.mediaContentViewGroup?.apply {
                removeAllViews()
                // Detach from any previous parent; addView() throws if the view still has one.
                (mediaView.parent as? ViewGroup)?.removeView(mediaView)
                addView(mediaView)
                visibility = View.VISIBLE
            }
        } ?: adView.mediaContentViewGroup?.apply {
            removeAllViews()
            visibility = View.GONE
        }

        loadedNativeAd.optionsView?.let { optionsView ->
            adView.optionsContentViewGroup?.apply {
                removeAllViews()
                (optionsView.parent as? ViewGroup)?.removeView(optionsView)
                addView(optionsView)
                visibility = View.VISIBLE
            }
        } ?: adView.optionsContentViewGroup?.apply {
            removeAllViews()
            visibility = View.GONE
        }

        loadedNativeAd.starRating
            ?.takeIf { it >= MIN_VISIBLE_STAR_RATING }
            ?.let { rating ->
                adView.starRatingContentViewGroup?.apply {
                    removeAllViews()
                    val ratingBar =
                        RatingBar(context, null, android.R.attr.ratingBarStyleSmall).apply {
                            numStars = 5
                            this.rating = rating.toFloat()
                            setIsIndicator(true)
                        }
                    addView(ratingBar)
                    visibility = View.VISIBLE
                }
            } ?: adView.starRatingContentViewGroup?.apply {
            removeAllViews()
            visibility = View.GONE
        }
        /**
         * The rendered ad is recorded before interaction registration, so a registration failure
         * can still clear these assets through clearRenderedAssetsIfOwned.
         */
        adView.renderedNativeAd = loadedNativeAd
        if (!loadedNativeAd.prepareForInteraction(buildClickableViews(adView), adView)) {
            return NativeRenderFailure(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                    "Cannot render: native ad failed to register for interaction"
                ),
                adView,
                loadedNativeAd
            )
        }
        return null
    }

    /** Asset views registered as clickable. */
    private fun buildClickableViews(adView: CloudXNativeAdView): List<View> = listOfNotNull(
        adView.callToActionView,
        adView.titleView,
        adView.bodyView,
        adView.iconView,
        adView.mediaContentViewGroup,
        adView.advertiserView
    )

    /** Delivers the expiry callback at most once per ad; closed or impressed ads only latch. */
    internal fun fireExpired(loadedAd: LoadedAd<NativeWrapper>) {
        if (expiryDelivered) return
        // A closed or impressed ad only sets the latch. No expiry callback or metric is sent for
        // an ad the user has already seen or closed.
        if (loadedAd.wrapper.isPartnerClosed) {
            expiryDelivered = true
            return
        }
        if (wasImpressed(loadedAd)) {
            expiryDelivered = true
            return
        }
        expiryDelivered = true
        logger.i("Native ad expired")
        reportExpiry(loadedAd.telemetry, TelemetryMetric.AdExpired.Source.TimerElapsed, loadedAd.origin)
        nativeAdListener?.onNativeAdExpired(loadedAd.ad)
    }

    /**
     * When an ad quality gate is installed, lets the wrapper revoke [loadedAd]. The revocation
     * destroys the ad on the main thread, but only while it is still the current ad.
     */
    private fun installAdQualityRevoker(loadedAd: LoadedAd<NativeWrapper>) {
        if (AdQualityGateHolder.get() == null) return
        loadedAd.wrapper.adQualityRevoker = { _ ->
            ThreadUtils.runOnMain {
                // The revocation runs on the main thread and applies only while this ad is still
                // current, so a late revocation cannot destroy a newer ad. allowDeposit is false
                // so a revoked fill never reaches the coordinator.
                if (currentAd === loadedAd) destroyCurrent(allowDeposit = false)
            }
        }
    }

    private fun observeEvents(
        ad: LoadedAd<NativeWrapper>,
        loadJob: Job?,
        bidderWireName: String?
    ) {
        val loadedNativeAd = ad.wrapper
        currentBidderWireName = bidderWireName
        eventObserverJob?.cancel()
        // Reset the impression latch for the new ad before the observer starts.
        currentImpressionFired = false
        eventObserverJob = scope.launch {
            this.observeEvents(
                wrapper = loadedNativeAd,
                manager = this@NativeManager,
                loadedAd = ad,
                bidderWireName = bidderWireName.orEmpty(),
                operationJob = loadJob,
            )
        }
    }



    /**
     * Follows the app lifecycle while [loadedAd] is held, pausing the expiration timer in
     * background ([pauseExpirationTimer]) and resuming it in foreground ([resumeExpirationTimer]).
     */
    private fun observeForegroundState(loadedAd: LoadedAd<NativeWrapper>) {
        // Any earlier foreground observer is cancelled first, so only the observer for the current
        // ad can pause or resume the timer.
        foregroundObserverJob?.cancel()
        foregroundObserverJob = scope.launch {
            appLifecycleEvents.collect(
                ForegroundStateCollector(
                    manager = this@NativeManager,
                    loadedAd = loadedAd,
                )
            )
        }
    }

    /**
     * Resumes the expiration countdown paused by [pauseExpirationTimer]; fires expiry at once
     * when the deadline passed in the meantime.
     */
    internal fun resumeExpirationTimer(loadedAd: LoadedAd<NativeWrapper>) {
        val deadline = expirationDeadline ?: return   // no deadline — nothing to resume
        // A deadline that passed while the app was in the background fires expiry at once.
        // Clearing the deadline first stops a second resume from scheduling a timer again.
        if (deadline.isExpired()) {
            logger.i("Native ad expired while backgrounded")
            expirationDeadline = null
            fireExpired(loadedAd)
            return
        }
        scheduleExpiration(loadedAd)
        // The seconds are truncated, so 1999 ms remaining is logged as 1s.
        val remainingSeconds = deadline.remainingMs() / 1000
        logger.d("Expiration timer resumed — ${remainingSeconds}s remaining")
    }
}
