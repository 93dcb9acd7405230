/*
 * Loads one ad for an ad unit by running an auction through the coordinator, then trying the
 * returned bids in order. For each bid it waits for the network's adapter init, creates and loads
 * the adapter within a per-bid time budget, and passes the loaded ad through an optional
 * ad-quality gate. It reports the winner, losers and failures to telemetry and session metrics. A
 * saved-bid store can replay an earlier winner before any auction runs; it is told to save new
 * winners and to forget them on show, release or expiry. An optimistic path hands back a single
 * bid's created ad at once while its load finishes in a caller-supplied scope. Auction outcomes
 * are pushed to a flow shared by all loaders.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXAdQualityVerdict
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.noFillConfigPayload
import io.cloudx.sdk.internal.toBidRequestString
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.toV2Format
import io.cloudx.sdk.internal.wireErrorCode
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuse
import io.cloudx.sdk.internal.ads.coordinator.carriesPublisherTargeting
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.BackgroundMark
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.debugger.LoadMediationDebuggerPick
import io.cloudx.sdk.internal.debugger.MediationDebuggerBidderSelection
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.LossReason
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryBidOutcome
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlin.time.measureTimedValue

/**
 * The function parameters supply live per-network adapter state. By default every adapter counts
 * as ready, never init-failed and present, with a null config revision. So with the defaults, an
 * AppLovin Waterfall bid whose configRevision extra is non-null is rejected as stale.
 * adLoadFallbackTimeoutMillis defaults to 0, which turns off per-bid budget shortening unless the
 * auction carries its own fallback value.
 */
internal class CXAdLoader<T : AdWrapper>(
    internal val adUnitId: String,
    internal val adUnitName: String,
    private val auctionCoordinator: AuctionCoordinator,
    private val adapterLoadTimeoutMillis: Long,
    internal val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    internal val adType: AdType,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val createAdapter: suspend (BidContext) -> LoadedAd<T>,
    internal val adQualityGateProvider: () -> CloudXAdQualityGate? = AdQualityGateHolder::get,
    private val optimisticLoadingEnabled: Boolean = false,
    private val optimisticLoadingEnabledProvider: () -> Boolean = { optimisticLoadingEnabled },
    private val postBidEnabled: Boolean = false,
    private val currentAdapterConfigRevision: (AdNetwork) -> String? = { null },
    private val currentAdapterReady: (AdNetwork) -> Boolean = { true },
    private val currentAdapterInitFailed: (AdNetwork) -> Boolean = { false },
    private val hasAdapter: (Bid) -> Boolean = { true },
    private val waterfallStartCoordinator: WaterfallRequestStartCoordinator? = null,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    internal val cachedBidReuse: CachedBidReuse? = null,
    private val publisherExtrasProvider: (() -> Map<String, Any?>?)? = null,
    private val adLoadFallbackTimeoutMillis: Long = 0L,
) : AdLoader<T> {

    internal val logger = CXLogger.forAdUnit("CXAdLoader", adUnitId)

    // Volatile: written by load coroutines and read from other threads.
    @Volatile
    override var lastAuctionSnapshot = AuctionSnapshot()
        // It is written in only three places. load and loadOrOptimistic reset it to an empty
        // snapshot at the start, and notifyWinner fills it with the winner's context. Readers
        // therefore see an empty context until a bid has won.
        private set

    // Per-bid adapter load timeout: the auction's value, else the loader default.
    private fun adapterLoadBudgetMs(auction: Auction): Long =
        auction.adapterLoadTimeoutMillis ?: adapterLoadTimeoutMillis

    // The wrapper is passed as both wrapper and ad, seatId is always null, and a blank bid payload
    // is sent as null rather than as an empty string.
    private fun buildAdQualityRequest(
        loadedAd: LoadedAd<out T>,
        auction: Auction,
        bid: Bid,
    ): CloudXAdQualityRequest =
        CloudXAdQualityRequest(
            wrapper = loadedAd.wrapper,
            ad = loadedAd.wrapper,
            format = adType.toCloudXAdFormat(),
            adUnitId = adUnitId,
            adUnitName = adUnitName,
            placement = loadedAd.ad.placement,
            networkPlacement = bid.networkPlacement,
            networkName = bid.adNetwork.networkName,
            networkBidId = bid.id,
            auctionId = auction.auctionId,
            revenue = bid.revenue,
            creativeId = bid.creativeId,
            seatId = null,
            payload = bid.bidPayload.takeIf { it.isNotBlank() },
            revoke = AdQualityGateHolder.buildRevoke(loadedAd.wrapper),
        )

    // Creates, but does not load, the adapter for one bid. The steps run in order: reject an
    // unusable waterfall selection, wait up to budgetMs for the network's init to conclude, get a
    // start gate for AppLovin Waterfall, then call createAdapter. The init wait is returned as
    // gateWaitMs so callers can subtract it from both the load budget and the measured duration.
    // Any exception other than cancellation becomes ADAPTER_INITIALIZATION_ERROR and is sent to
    // error telemetry.
    private suspend fun createAdapterResult(
        auction: Auction,
        bid: Bid,
        budgetMs: Long = adapterLoadBudgetMs(auction),
    ): CreateAttempt<LoadedAd<T>> {
        // Stays 0 when the attempt fails before the init wait returns, so nothing is subtracted
        // from the measured duration.
        var gateWaitMs = 0L
        val result: CXResult<LoadedAd<T>> = try {
            // This early return skips the init wait entirely and reports a gate wait of 0.
            waterfallSelectionError(bid)?.let { message ->
                return CreateAttempt(CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(message), 0L)
            }
            // This is an optional element of the caller's coroutine context. When present, the
            // time spent waiting for init is reported to it as a start and end pair.
            val initWait = currentCoroutineContext()[LoadInitWait.Key]
            val waitStartedAt = initWait?.now()
            val outcome = try {
                // A timeout yields null; the timeout result is built below.
                withTimeoutOrNull(budgetMs) { awaitAdapterInitConcluded(bid.adNetwork) }
            } catch (e: CancellationException) {
                // Record the partial init wait before propagating.
                if (initWait != null && waitStartedAt != null) {
                    // On cancellation the partial interval, from the start of the wait until now,
                    // is still recorded.
                    initWait.add(waitStartedAt, initWait.now())
                }
                throw e
            }
            // A timeout counts as waiting the whole budget. For example, with a 3000 ms budget, a
            // timed-out wait records 3000; otherwise the outcome's own waitedMs is used.
            val initWaitedFor = outcome?.waitedMs ?: budgetMs
            gateWaitMs = initWaitedFor
            if (initWait != null) {
                val end = initWait.now()
                // The start is back-computed from the end minus the reported wait, not taken from
                // waitStartedAt, so the recorded interval always matches the wait used everywhere
                // else.
                val startedAt = end - initWaitedFor
                initWait.add(startedAt, end)
            }
            // The metric is sent only for a positive wait; its last argument is true when the wait
            // timed out.
            if (initWaitedFor > 0L) {
                logger.i("Waited ${initWaitedFor}ms for ${bid.adNetwork} init before load")
                metricsTelemetryTracker.track(
                    TelemetryMetric.AdapterLoadWaitedOnInit(
                        bid.adNetwork.networkName,
                        initWaitedFor,
                        outcome == null,
                    ),
                )
            }
            // Three cases are possible: a timeout gives ADAPTER_LOAD_TIMEOUT, a failed init gives
            // ADAPTER_INITIALIZATION_ERROR, and a concluded init goes on to create the adapter.
            if (outcome == null) {
                logger.w("Init gate timed out after ${budgetMs}ms for ${bid.adNetwork}")
                CloudXErrorCode.ADAPTER_LOAD_TIMEOUT.toFailure(
                    "Adapter init did not conclude within ${budgetMs}ms",
                )
            } else if (outcome.failed) {
                logger.w("${bid.adNetwork} init failed, not creating an adapter for this load")
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toFailure(
                    "Adapter init failed for ${bid.adNetwork}",
                )
            } else {
                // Only AppLovin Waterfall bids get a start gate; every other network is created
                // with a null gate.
                val networkRequestStartPermit = if (bid.adNetwork == AdNetwork.AppLovinWaterfall) {
                    // If the revision is missing, requireNotNull throws IllegalArgumentException
                    // here. The Exception handler below turns that into
                    // ADAPTER_INITIALIZATION_ERROR.
                    val revision = requireNotNull(bid.adapterExtras.getString("configRevision"))
                    if (!currentAdapterReady(bid.adNetwork)) {
                        // This returns initWaitedFor rather than 0, so the time already spent on
                        // init is still excluded from the load duration.
                        return CreateAttempt(
                            CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toFailure(
                                "AppLovin Waterfall is not ready for vendor invocation",
                            ),
                            initWaitedFor,
                        )
                    }
                    val coordinator = waterfallStartCoordinator
                    if (coordinator == null) {
                        // Without a coordinator, a plain gate is made and no permit is requested.
                        NetworkRequestStartGate()
                    } else {
                        // A permit failure is returned unchanged as the attempt's result.
                        when (val permit = coordinator.createPermit(revision)) {
                            is CXResult.Failure -> return CreateAttempt(permit, initWaitedFor)
                            is CXResult.Success -> coordinator.createGate(permit.value)
                        }
                    }
                } else {
                    null
                }

                val bidContext = toBidContext(auction, bid, networkRequestStartPermit)
                // The created ad takes its orchestrationId from the bid context built just above.
                createAdapter(bidContext).copy(orchestrationId = bidContext.orchestrationId).toSuccess()
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation arrives as this type on the JVM. Rethrowing it here keeps
            // cancellation from being reported as an adapter creation error.
            throw e
        } catch (e: Exception) {
            logger.e("Failed to create ad", e)
            val error = CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                "Adapter creation failed: ${e.message}",
                e,
            )
            eventTelemetryTracker.trackError(error.message, e.stackTraceToString())
            CXResult.Failure(error)
        }
        return CreateAttempt(result, gateWaitMs)
    }

    // Creation and loading share one budget. The load gets what is left after the init wait. On
    // success the created ad's ad field is replaced by the loaded CloudXAd. networkRequestStarted
    // is read from the wrapper after the load ends, whatever its result.
    internal suspend fun createAndLoadAdapter(
        auction: Auction,
        bid: Bid,
        budgetMs: Long,
    ): CreateAttempt<LoadedAd<T>> {
        val creation = createAdapterResult(auction, bid, budgetMs)
        val created = when (val createResult = creation.result) {
            is CXResult.Failure -> return creation
            is CXResult.Success -> createResult.value
        }
        val adapter = created.wrapper
        // For example, with a 3000 ms full budget and a 2950 ms init wait, the load gets max(50,
        // 100) = 100 ms.
        val loadBudgetMs = remainingLoadBudgetMs(auction, creation.gateWaitMs, budgetMs)
        val result = loadAdapter(adapter, loadBudgetMs)
        val started = created.wrapper.didStartNetworkRequest
        if (bid.adNetwork == AdNetwork.AppLovinWaterfall) {
            val error = result.failureOrNull()
            // This only logs the case; the timeout error is returned unchanged.
            if (error?.code == CloudXErrorCode.ADAPTER_LOAD_TIMEOUT && !started) {
                logger.w("AppLovin Waterfall load timed out before vendor request invocation")
            }
        }
        val loaded: CXResult<LoadedAd<T>> = when (result) {
            is CXResult.Failure -> result
            is CXResult.Success -> CXResult.Success(created.copy(ad = result.value))
        }
        // The copy keeps the creation's gateWaitMs so the caller can subtract it from the measured
        // duration.
        return creation.copy(result = loaded, networkRequestStarted = started)
    }

    // tryEmit never suspends. With extraBufferCapacity 1 and DROP_OLDEST, a newer result pushes
    // out an unread one. With replay 0, nothing is kept for subscribers that arrive later.
    private fun emitAuctionResult(
        auctionId: String,
        filled: Boolean,
        auctionPayload: String = "",
        orchestrationId: String? = null,
        configPayload: String? = null,
        postBidEnabled: Boolean = this.postBidEnabled,
    ) {
        _auctionResults.tryEmit(
            AuctionResult(
                adType = adType,
                auctionId = auctionId,
                adUnitId = adUnitId,
                filled = filled,
                auctionPayload = auctionPayload,
                postBid = postBidEnabled,
                orchestrationId = orchestrationId,
                configPayload = configPayload,
            ),
        )
    }

    // Runs the ad-quality gate on a loaded ad. Fails open: a gate that throws
    // (LinkageError included) or does not answer within its timeout lets the ad through.
    // Cancellation destroys the wrapper and propagates.
    internal suspend fun evaluateAdQuality(
        loadedAd: LoadedAd<out T>,
        auction: Auction,
        bid: Bid,
    ): CloudXAdQualityVerdict {
        // With no gate installed, the ad is allowed and no request is built or stored on the
        // wrapper.
        val provider = adQualityGateProvider() ?: return CloudXAdQualityVerdict.Allowed
        val wrapper = loadedAd.wrapper
        val request = buildAdQualityRequest(loadedAd, auction, bid)
        // The request is attached to the wrapper before evaluation, so it stays there even when
        // the gate times out or throws.
        wrapper.adQualityRequest = request
        return try {
            // withTimeoutOrNull turns the gate's own timeout into null, which is treated as
            // Allowed.
            withTimeoutOrNull(provider.evaluationTimeoutMs) { provider.evaluate(request) }
                ?: CloudXAdQualityVerdict.Allowed
        } catch (t: CancellationException) {
            // The holder is notified before the wrapper is destroyed, so it hears of the wrapper
            // while it still exists.
            AdQualityGateHolder.notifyDestroyed(wrapper)
            wrapper.destroy()
            throw t // Cancellation must propagate, not fail open.
        } catch (e: LinkageError) {
            logger.e("Ad-quality gate link failure, failing open", e)
            CloudXAdQualityVerdict.Allowed
        } catch (e: Exception) {
            logger.e("Ad-quality gate threw, failing open", e)
            CloudXAdQualityVerdict.Allowed
        }
    }

    // Returns an error only when the ad is blocked and its wrapper has no revoker. With a revoker,
    // the revoker is called with the block reason and null is returned, so the pending load keeps
    // its own result. In both blocked cases the bid error is reported first.
    private suspend fun evaluateAdQualityForOptimisticFill(
        loadedAd: LoadedAd<out T>,
        auction: Auction,
        bid: Bid,
    ): CloudXError? {
        val verdict = evaluateAdQuality(loadedAd, auction, bid)
        if (verdict is CloudXAdQualityVerdict.Blocked) {
            logger.i(
                "Ad-quality blocked an optimistic fill: ${bid.adNetwork.networkName} " +
                    "(${verdict.reason})",
            )
            val error = CloudXErrorCode.AD_QUALITY_BLOCKED.toCloudXError(verdict.reason)
            notifyBidError(auction, bid, error)
            val revoke = loadedAd.wrapper.adQualityRevoker
            if (revoke != null) {
                revoke(verdict.reason)
            } else {
                AdQualityGateHolder.notifyDestroyed(loadedAd.wrapper)
                return error
            }
        }
        return null
    }

    // Falls back to an origin built from this loader's ad unit when the auction carries none.
    private fun fillOrigin(auction: Auction, winner: AdNetwork? = null): FillOrigin {
        // The fallback origin has null first and second fields, a zero third field, and this
        // loader's ad unit and the auction's id.
        val base = auction.origin ?: FillOrigin(
            null,
            null,
            0,
            adUnitId,
            adUnitName,
            auction.auctionId,
        )
        // A winner, when given, is stamped onto the origin; otherwise the origin is returned as
        // is.
        return if (winner != null) base.withWinner(winner) else base
    }

    /**
     * Forget the saved bid backing [telemetry]'s fill, the bid is no
     * longer relevant once the ad is gone, so a later load must start over.
     * Best-effort: a failed delete is logged and skipped.
     */
    private fun forgetSavedBid(telemetry: AdLoadTelemetry) {
        // Without a saved-bid store there is nothing to forget.
        val store = cachedBidReuse ?: return
        try {
            store.forget(telemetry.auction.adUnitId, telemetry.auction.auctionId)
        } catch (e: Exception) {
            logger.w("Could not delete the saved bid for ${telemetry.auction.auctionId}", e)
        }
    }

    // A bid that cannot run: an invalid AppLovin Waterfall selection, an adapter
    // whose init already failed, or no registered adapter.
    private fun isKnownUnrunnable(bid: Bid): Boolean =
        waterfallSelectionError(bid) != null ||
            currentAdapterInitFailed(bid.adNetwork) ||
            !hasAdapter(bid)

    // Loads an already created adapter under a hard timeout and owns its cleanup. Every outcome
    // except a successful load ends with destroy() in the finally block. That includes a Failure
    // result, a timeout, an exception and cancellation.
    private suspend fun loadAdapter(
        adapter: T,
        timeoutMs: Long = adapterLoadTimeoutMillis,
    ): CXResult<CloudXAd> {
        // A successfully loaded adapter is kept; every other outcome destroys it.
        var keepAdapter = false
        try {
            logger.d("Loading adapter (timeout=${timeoutMs}ms)")
            // withTimeout throws TimeoutCancellationException, which is a subclass of
            // CancellationException. Its handler must therefore come before the general
            // cancellation handler, or timeouts would be rethrown instead of returned as
            // ADAPTER_LOAD_TIMEOUT.
            val loadResult = withTimeout(timeoutMs) { adapter.load() }
            keepAdapter = loadResult.isSuccess()
            return loadResult
        } catch (e: TimeoutCancellationException) {
            logger.w("Load timeout ${timeoutMs}ms", e)
            return CXResult.Failure(
                CloudXErrorCode.ADAPTER_LOAD_TIMEOUT.toCloudXError("Adapter load timeout after ${timeoutMs}ms", e),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.e("Load failed", e)
            val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError("Adapter loading failed: ${e.message}", e)
            eventTelemetryTracker.trackError(error.message, e.stackTraceToString())
            return CXResult.Failure(error)
        } finally {
            if (!keepAdapter) {
                adapter.destroy()
            }
        }
    }

    // Removes the init wait from a measured duration and clamps the result at 0. For example, 3200
    // ms measured with a 3000 ms wait gives 200. A timed-out wait counted as the full budget can
    // exceed the measured time, giving 0.
    internal fun loadDurationExcludingGate(measured: Duration, gateWaitMs: Long): Long =
        (measured.inWholeMilliseconds - gateWaitMs).coerceAtLeast(0L)

    // The bid's waterfall extras must name this loader's ad unit and its format in V2 form.
    private fun matchesWaterfallRequest(bid: Bid): Boolean =
        bid.adapterExtras.getString("cloudx_ad_unit_id") == adUnitId &&
            bid.adapterExtras.getString("format") == adType.toV2Format()

    // Every bid failure is reported as a loss with INTERNAL_ERROR, including ad-quality blocks and
    // timeouts.
    internal fun notifyBidError(auction: Auction, bid: Bid, error: CloudXError) {
        eventTelemetryTracker.trackLoss(
            toAuctionContext(auction),
            auction.auctionPayload,
            bid.bidPayload,
            LossReason.INTERNAL_ERROR,
            error,
            auction.mediatorAttemptPayload,
        )
    }

    // Each loser is reported as LOST_TO_HIGHER_BID; these are the bids left untried after the
    // winner.
    internal fun notifyLosers(auction: Auction, losers: List<Bid>) {
        for (bid in losers) {
            eventTelemetryTracker.trackLoss(
                toAuctionContext(auction),
                auction.auctionPayload,
                bid.bidPayload,
                LossReason.LOST_TO_HIGHER_BID,
                mediatorAttemptPayload = auction.mediatorAttemptPayload,
            )
        }
    }

    // Updates lastAuctionSnapshot with the winner's context, then reports the load success. The
    // returned AdLoadTelemetry carries the same context, the hold mark and the winner's origin.
    // Release, show and expiry later report against this auction using it.
    internal fun notifyWinner(auction: Auction, bid: Bid, heldSince: BackgroundMark): AdLoadTelemetry {
        lastAuctionSnapshot = AuctionSnapshot(
            toAuctionContext(auction, bid.adNetwork),
            auction.auctionPayload,
            bid.adNetwork.toBidRequestString(),
        )
        eventTelemetryTracker.trackLoadSuccess(
            lastAuctionSnapshot.context!!,
            auction.auctionPayload,
            bid.bidPayload,
            auction.mediatorAttemptPayload,
            auction.cachedBidReuse,
        )
        val context = requireNotNull(lastAuctionSnapshot.context)
        return AdLoadTelemetry(
            context,
            auction.auctionPayload,
            bid.bidPayload,
            auction.mediatorAttemptPayload,
            heldSince,
            fillOrigin(auction, bid.adNetwork),
        )
    }

    // A success is always recorded. No-fill codes are skipped. Any other failure is recorded with
    // the wire error code when one exists, else the numeric code.
    private fun recordBidderLoadOutcome(bid: Bid, durationMs: Long, error: CloudXError?, effectiveTimeoutMs: Long) {
        val bidder = bid.adNetwork.toBidRequestString()
        if (error == null) {
            sessionMetricsTracker.recordBidderLoadSuccess(bidder)
            return
        }
        val code = error.code.code
        // No-fill is not a bidder failure.
        if (code != CloudXErrorCode.NO_FILL.code && code != CloudXErrorCode.ADAPTER_NO_FILL.code) {
            sessionMetricsTracker.recordBidderLoadFailure(
                bidder,
                error.wireErrorCode ?: code,
                durationMs,
                effectiveTimeoutMs,
                adType.toV2Format(),
            )
        }
    }

    // Outcomes are listed in a fixed order: the served bid, then failed loads, then bids never
    // tried, which are labelled LOADED_NOT_SHOWN. They are stored on the auction under its id and
    // payload and returned, so a saved winner keeps the same list.
    internal fun registerBidOutcomes(
        auction: Auction,
        served: Bid,
        failedLoads: List<Bid>,
        notAttempted: List<Bid>,
    ): List<TelemetryBidOutcome> {
        val outcomes = buildList {
            add(TelemetryBidOutcome(served.bidPayload, TelemetryBidOutcome.Outcome.SERVED))
            for (bid in failedLoads) {
                add(TelemetryBidOutcome(bid.bidPayload, TelemetryBidOutcome.Outcome.FAILED_LOAD))
            }
            for (bid in notAttempted) {
                add(TelemetryBidOutcome(bid.bidPayload, TelemetryBidOutcome.Outcome.LOADED_NOT_SHOWN))
            }
        }
        auction.bidOutcomes.setBidOutcomes(auction.auctionId, auction.auctionPayload, outcomes)
        return outcomes
    }

    // Budget left after the init gate wait, never below a 100 ms floor
    // (or the whole budget when that is already shortened below 100 ms).
    internal fun remainingLoadBudgetMs(
        auction: Auction,
        gateWaitMs: Long,
        budgetMs: Long = adapterLoadBudgetMs(auction),
    ): Long {
        // There is no floor above the result when the budget was shortened. For example, with a
        // full budget of 3000, a shortened budget of 80 and no wait, the load gets max(80,
        // min(100, 80)) = 80. With a shortened budget of 500 and a 450 ms wait, it gets max(50,
        // 100) = 100.
        val fullBudgetMs = adapterLoadBudgetMs(auction)
        return (budgetMs - gateWaitMs).coerceAtLeast(
            if (budgetMs < fullBudgetMs) minOf(100L, budgetMs) else 100L,
        )
    }

    // The steps run in order: reset the snapshot, resolve publisher extras, try a saved-bid
    // replay, run the auction with extras and the debugger pick in context, then load bids in
    // order. A failed auction emits a no-fill result only for NO_FILL. A successful one emits
    // filled or not according to the load result.
    suspend fun load(
        loadStartTimeMs: Long,
        orchestrationId: String?,
        auctionId: String,
        mediatorAttemptPayload: String = "",
        orchestrationOutcome: OrchestrationOutcome? = null,
        loadSnapshot: AuctionLoadSnapshot? = null,
    ): CXResult<LoadedAd<out T>> {
        lastAuctionSnapshot = AuctionSnapshot()

        // Extras set on the calling context win over the provider's.
        val requestExtras = currentCoroutineContext()[LoadPublisherExtras.Key]?.extras
            ?: publisherExtrasProvider?.invoke()?.toMap()

        // The debugger's bidder pick is read once and used both to gate replay and to build the
        // auction context.
        val bidder = MediationDebuggerBidderSelection.current()
        // Saved bids are replayed only for untargeted loads with no debugger bidder picked.
        val cachedBidReuseEnabled =
            cachedBidReuse != null &&
                (requestExtras == null || !requestExtras.carriesPublisherTargeting()) &&
                bidder == null
        if (cachedBidReuseEnabled) {
            // A replay returns null on a miss, on expiry and on failure. In each case load falls
            // through to a fresh auction.
            replaySavedBid(orchestrationId, mediatorAttemptPayload, orchestrationOutcome, loadSnapshot)?.let { return it }
        }

        // The extras are added only when present; the debugger pick is always added, even when
        // null.
        val loadContext =
            (requestExtras?.let { LoadPublisherExtras(it) } ?: EmptyCoroutineContext) +
                LoadMediationDebuggerPick(bidder)
        val auctionResult = withContext(loadContext) {
            auctionCoordinator.runAuction(auctionId, loadStartTimeMs, orchestrationId, mediatorAttemptPayload, loadSnapshot)
        }
        if (auctionResult is CXResult.Failure) {
            val error = auctionResult.error
            // Auction failures other than NO_FILL return without emitting any auction result.
            if (error.code == CloudXErrorCode.NO_FILL) {
                emitAuctionResult(
                    auctionId,
                    false,
                    orchestrationId = orchestrationId,
                    configPayload = error.noFillConfigPayload,
                )
            }
            return auctionResult
        }

        val rawAuction = (auctionResult as CXResult.Success).value
        // An orchestration outcome's bid-outcome store takes precedence over the one returned with
        // the auction.
        val loadOutcome = orchestrationOutcome?.bidOutcomes ?: rawAuction.bidOutcomes
        val auction = rawAuction.copy(
            orchestrationOutcome = orchestrationOutcome,
            bidOutcomes = loadOutcome,
        )

        // Winners are saved only when replay was allowed for this load, so targeted or
        // debugger-picked loads are never stored for reuse.
        val loadResult = loadWinner(
            auction = auction,
            saveWinner = cachedBidReuseEnabled,
        )
        val loadResultSuccess = loadResult.isSuccess()
        // postBid uses the auction's own value when it has one, else the loader's flag.
        emitAuctionResult(
            auctionId,
            loadResultSuccess,
            auction.auctionPayload,
            orchestrationId,
            auction.configPayload,
            auction.postBidEnabled ?: postBidEnabled,
        )
        return loadResult
    }

    // Each call gets a fresh random auction id, with no orchestration or mediator payload.
    override suspend fun load(loadStartTimeMs: Long, orchestrationId: String?): CXResult<LoadedAd<out T>> =
        load(loadStartTimeMs, orchestrationId, randomUUID())

    override suspend fun loadOrOptimistic(scope: CoroutineScope, loadStartTimeMs: Long): OptimisticOutcome<T> =
        loadOrOptimistic(scope, loadStartTimeMs, null)

    // With a single non-waterfall bid and optimistic loading on, returns the created
    // ad right away and finishes its load in [scope]; otherwise loads blocking.
    internal suspend fun loadOrOptimistic(
        scope: CoroutineScope,
        loadStartTimeMs: Long,
        loadSnapshot: AuctionLoadSnapshot?,
    ): OptimisticOutcome<T> {
        lastAuctionSnapshot = AuctionSnapshot()
        val auctionId = randomUUID()
        // Unlike load, this path does no saved-bid replay and adds no publisher extras or debugger
        // pick to the context.
        val auctionResult = auctionCoordinator.runAuction(auctionId, loadStartTimeMs, loadSnapshot = loadSnapshot)
        val auction = when (auctionResult) {
            is CXResult.Failure -> {
                if (auctionResult.error.code == CloudXErrorCode.NO_FILL) {
                    emitAuctionResult(
                        auctionId,
                        false,
                        configPayload = auctionResult.error.noFillConfigPayload,
                    )
                }
                return OptimisticOutcome.Blocking(CXResult.Failure(auctionResult.error))
            }
            is CXResult.Success -> auctionResult.value
        }
        // The hold mark is taken right after the auction, so an optimistic fill's hold time
        // includes adapter creation.
        val heldSince = AppBackgroundLatch.mark()
        // For example, two bids, or one AppLovin Waterfall bid, both take the blocking path.
        val optimistic = optimisticLoadingEnabledProvider() &&
            auction.bids.size == 1 &&
            auction.bids.single().adNetwork != AdNetwork.AppLovinWaterfall
        if (!optimistic) {
            val loadResult = loadWinner(auction)
            emitAuctionResult(
                auctionId,
                loadResult.isSuccess(),
                auction.auctionPayload,
                configPayload = auction.configPayload,
                postBidEnabled = auction.postBidEnabled ?: postBidEnabled,
            )
            return OptimisticOutcome.Blocking(loadResult)
        }

        // single() cannot throw here because the size was checked to be 1 just above.
        val bid = auction.bids.single()
        // Creation uses the full budget; the fallback shortening by index applies only in
        // loadWinner.
        val (attempt, createDuration) = measureTimedValue { createAdapterResult(auction, bid) }
        when (val createResult = attempt.result) {
            is CXResult.Success -> {
                val loadedAd = createResult.value
                val loadBudgetMs = remainingLoadBudgetMs(auction, attempt.gateWaitMs)
                // ATOMIC start means the body runs even if the scope is cancelled first.
                // loadAdapter is therefore entered, and its finally destroys the wrapper on
                // cancellation.
                val pendingLoad = scope.async(start = CoroutineStart.ATOMIC) {
                    val (loadResult, loadDuration) = measureTimedValue { loadAdapter(loadedAd.wrapper, loadBudgetMs) }
                    trackAdapterLoad(auction, bid, loadDuration.inWholeMilliseconds, loadResult.failureOrNull(), loadBudgetMs)
                    // The gate runs only after a successful load, and only when a gate exists at
                    // that moment.
                    val blockedError = if (loadResult is CXResult.Success && adQualityGateProvider() != null) {
                        evaluateAdQualityForOptimisticFill(loadedAd, auction, bid)
                    } else {
                        null
                    }
                    if (blockedError != null) CXResult.Failure(blockedError) else loadResult
                }
                // Outcomes, the winner and a filled auction result are reported before the load
                // finishes. A later failure reaches the caller only through pendingLoad.
                registerBidOutcomes(auction, bid, emptyList(), emptyList())
                val telemetry = notifyWinner(auction, bid, heldSince)
                emitAuctionResult(
                    auctionId,
                    true,
                    auction.auctionPayload,
                    configPayload = auction.configPayload,
                    postBidEnabled = auction.postBidEnabled ?: postBidEnabled,
                )
                return OptimisticOutcome.Optimistic(loadedAd.copy(telemetry = telemetry), pendingLoad)
            }
            is CXResult.Failure -> {
                // The reported duration excludes the init wait, and the effective timeout is the
                // budget left after that wait.
                trackAdapterLoad(
                    auction,
                    bid,
                    loadDurationExcludingGate(createDuration, attempt.gateWaitMs),
                    createResult.error,
                    remainingLoadBudgetMs(auction, attempt.gateWaitMs),
                )
                notifyBidError(auction, bid, createResult.error)
                emitAuctionResult(
                    auctionId,
                    false,
                    auction.auctionPayload,
                    configPayload = auction.configPayload,
                    postBidEnabled = auction.postBidEnabled ?: postBidEnabled,
                )
                return OptimisticOutcome.Blocking(createResult)
            }
        }
    }

    // Returns the replayed ad, or null whenever a fresh auction should run instead. Success and
    // expiry are reported to the store; any other failure is reported with its error.
    private suspend fun replaySavedBid(
        orchestrationId: String?,
        mediatorAttemptPayload: String,
        orchestrationOutcome: OrchestrationOutcome?,
        loadSnapshot: AuctionLoadSnapshot?,
    ): CXResult<LoadedAd<out T>>? {
        val reuse = cachedBidReuse ?: return null
        // Only plain loads replay: orchestrated or mediated attempts and marked loads never do.
        if (orchestrationId != null || orchestrationOutcome != null || mediatorAttemptPayload.isNotEmpty() ||
            currentCoroutineContext()[LoadMarker.Key] != null
        ) return null
        // takeForReplay gives null when the store has nothing to replay for this ad unit and
        // format.
        val replay = reuse.takeForReplay(adUnitId, adUnitName, adType, loadSnapshot) ?: return null

        logger.i("Replaying saved bid for auction ${replay.auction.auctionId} (age=${replay.bidAgeMs}ms)")
        // The saved auction is walked like a fresh one, but with its saved outcomes restored, an
        // expiry check before each bid, and no re-saving.
        val replayResult = loadWinner(
            auction = replay.auction,
            frozenBidOutcomes = replay.bidOutcomes,
            replayExpired = { reuse.isExpired(replay) },
            saveWinner = false,
        )
        return when (replayResult) {
            is CXResult.Success -> {
                reuse.onReplayLoaded(replay)
                replayResult
            }
            is CXResult.Failure -> {
                // Expiry is told apart from other failures so the store can handle each case
                // separately.
                if (replayResult.error.code == CloudXErrorCode.ADAPTER_AD_EXPIRED) {
                    reuse.onReplayExpired(replay)
                } else {
                    reuse.onReplayFailed(replay, replayResult.error)
                }
                null
            }
        }
    }

    // Tries bids in auction order (highest price first) until one loads;
    // losers are notified once a winner is found.
    private suspend fun loadWinner(
        auction: Auction,
        frozenBidOutcomes: List<TelemetryBidOutcome>? = null,
        replayExpired: (() -> Boolean)? = null,
        saveWinner: Boolean = false,
    ): CXResult<LoadedAd<out T>> = coroutineScope {
        // failedLoads collects bids whose creation, load or quality check failed. lastError keeps
        // the most recent failure for the result if no bid wins.
        val failedLoads = mutableListOf<Bid>()
        var lastError: CloudXError? = null
        for ((index, bid) in auction.bids.withIndex()) {
            // This is only checked on replays. An expired saved bid stops the walk with
            // ADAPTER_AD_EXPIRED before another adapter is created.
            if (replayExpired?.invoke() == true) {
                return@coroutineScope CloudXErrorCode.ADAPTER_AD_EXPIRED.toFailure("Ad expired before load")
            }
            // The budget depends on the bid's position, so a bid followed by a runnable one can be
            // cut to the fallback timeout.
            val budgetMs = adapterLoadBudgetMs(auction, index)
            // The measured time includes the init wait, which trackAdapterLoad is given with that
            // wait subtracted.
            val (attempt, duration) = measureTimedValue { createAndLoadAdapter(auction, bid, budgetMs) }
            trackAdapterLoad(
                auction,
                bid,
                loadDurationExcludingGate(duration, attempt.gateWaitMs),
                attempt.result.failureOrNull(),
                remainingLoadBudgetMs(auction, attempt.gateWaitMs, budgetMs),
            )
            val loadedAd = when (val result = attempt.result) {
                is CXResult.Success -> result.value
                is CXResult.Failure -> {
                    notifyBidError(auction, bid, result.error)
                    failedLoads += bid
                    lastError = result.error
                    continue
                }
            }
            val verdict = evaluateAdQuality(loadedAd, auction, bid)
            if (verdict is CloudXAdQualityVerdict.Blocked) {
                val blockedError = CloudXErrorCode.AD_QUALITY_BLOCKED.toCloudXError(verdict.reason)
                notifyBidError(auction, bid, blockedError)
                // A blocked ad is loaded and kept by loadAdapter, so it must be destroyed here;
                // the holder is notified first.
                AdQualityGateHolder.notifyDestroyed(loadedAd.wrapper)
                loadedAd.wrapper.destroy()
                failedLoads += bid
                lastError = blockedError
                continue
            }
            // Bids after the winner were never tried. They are reported as losers and recorded as
            // LOADED_NOT_SHOWN. Failed bids already had an INTERNAL_ERROR loss reported.
            val remainingBids = auction.bids.drop(index + 1)
            notifyLosers(auction, remainingBids)
            // A replay restores the outcomes saved with its winner instead of building new ones.
            if (frozenBidOutcomes != null) {
                auction.bidOutcomes.setBidOutcomes(auction.auctionId, auction.auctionPayload, frozenBidOutcomes)
            } else {
                val outcomes = registerBidOutcomes(auction, bid, failedLoads, remainingBids)
                if (saveWinner) {
                    cachedBidReuse?.onWinnerLoaded(adUnitId, auction.adUnitName ?: adUnitName, adType, auction, bid, outcomes)
                }
            }
            // The hold mark is taken when the winner is confirmed, after all loading and gating.
            val telemetry = notifyWinner(auction, bid, AppBackgroundLatch.mark())
            return@coroutineScope CXResult.Success(loadedAd.copy(telemetry = telemetry))
        }
        // If every bid failed, the last failure is returned; an auction with no bids gives
        // NO_FILL.
        CXResult.Failure(lastError ?: CloudXErrorCode.NO_FILL.toCloudXError("No bid could be loaded"))
    }

    // With no winner the context describes the auction alone; with one, the origin is stamped with
    // the winning network.
    internal fun toAuctionContext(auction: Auction, winner: AdNetwork? = null): TelemetryAuctionContext =
        fillOrigin(auction, winner).toTelemetryAuctionContext(adType, auction.orchestrationId)

    // The auction's ad unit name takes precedence over the loader's, and the origin is stamped
    // with the bid's network.
    private fun toBidContext(auction: Auction, bid: Bid, networkRequestStartGate: NetworkRequestStartGate? = null): BidContext =
        BidContext(
            auctionId = auction.auctionId,
            adUnitId = adUnitId,
            adUnitName = auction.adUnitName ?: adUnitName,
            adType = adType,
            auctionPayload = auction.auctionPayload,
            arbiterAuctionPayload = auction.arbiterAuctionPayload,
            bid = bid,
            orchestrationId = auction.orchestrationId,
            mediatorAttemptPayload = auction.mediatorAttemptPayload,
            bidReceivedAtElapsedRealtime = auction.bidReceivedAtElapsedRealtime,
            origin = fillOrigin(auction, bid.adNetwork),
            networkRequestStartGate = networkRequestStartGate,
            orchestrationOutcome = auction.orchestrationOutcome,
            adaptiveRequest = auction.adaptiveRequest,
            bidOutcomes = auction.bidOutcomes,
            cachedBidReuse = auction.cachedBidReuse,
        )

    // Each attempt goes both to the metrics tracker and to the per-bidder session counters.
    // effectiveTimeoutMs is used only by the session failure record.
    internal fun trackAdapterLoad(
        auction: Auction,
        bid: Bid,
        durationMs: Long,
        error: CloudXError?,
        effectiveTimeoutMs: Long,
    ) {
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterLoad(
                toAuctionContext(auction),
                auction.auctionPayload,
                auction.mediatorAttemptPayload,
                bid.bidPayload,
                durationMs,
                error?.toTelemetryError(),
            ),
        )
        recordBidderLoadOutcome(bid, durationMs, error, effectiveTimeoutMs)
    }

    // Why an AppLovin Waterfall bid cannot be used for this request, or null.
    private fun waterfallSelectionError(bid: Bid): String? {
        // Checks run in order and the first match wins. A malformed selection takes precedence
        // over a request mismatch, which takes precedence over a stale revision.
        if (bid.adNetwork != AdNetwork.AppLovinWaterfall) return null
        return when {
            bid.invalidWaterfallSelection -> "Malformed AppLovin Waterfall selection"
            !matchesWaterfallRequest(bid) -> "AppLovin Waterfall selection does not match the current request"
            // The bid's revision must equal the network's current one. With the default provider
            // that means it must be null.
            bid.adapterExtras.getString("configRevision") != currentAdapterConfigRevision(AdNetwork.AppLovinWaterfall) ->
                "Stale AppLovin Waterfall config revision"
            else -> null
        }
    }

    // Does nothing until a winner has set the snapshot's context.
    fun clearAuctionDedup() {
        lastAuctionSnapshot.context?.auctionId?.let { eventTelemetryTracker.clearAuctionDedup(it) }
    }

    // A failed delete is logged, not thrown, so showing goes ahead either way.
    override fun onShowStarted(telemetry: AdLoadTelemetry?) {
        val store = cachedBidReuse ?: return
        // The ad started showing, so its saved bid is consumed.
        telemetry?.auction?.let {
            try {
                store.forgetBeforeShow(it.adUnitId, it.auctionId)
            } catch (e: Exception) {
                logger.w("Could not delete the saved bid for ${it.auctionId}", e)
            }
        }
    }

    override fun recordBidderRenderFailure(
        bidder: String?,
        error: CloudXError,
        latencyMs: Long,
    ) {
        // A failure with no bidder identity is not recorded at all.
        val errorBidSdkIdentity = bidder ?: return
        val code = error.code.code
        // No-fill is not a render failure.
        if (code != CloudXErrorCode.NO_FILL.code && code != CloudXErrorCode.ADAPTER_NO_FILL.code) {
            sessionMetricsTracker.recordBidderRenderFailure(
                errorBidSdkIdentity,
                error.wireErrorCode ?: code,
                latencyMs,
                adType.toV2Format(),
            )
        }
    }

    // The saved bid is forgotten and the dedup entry cleared before the wrapper is destroyed. Ads
    // without telemetry are only destroyed.
    override fun release(loadedAd: LoadedAd<out T>) {
        loadedAd.telemetry?.let { forgetSavedBid(it) }
        loadedAd.telemetry?.auction?.auctionId?.let { eventTelemetryTracker.clearAuctionDedup(it) }
        loadedAd.wrapper.destroy()
    }

    // Each expiry entry point forgets the saved bid first, so an expired ad is never replayed.
    // Null telemetry reports nothing.
    override fun trackExpiry(
        telemetry: AdLoadTelemetry?,
        source: TelemetryMetric.AdExpired.Source,
    ) {
        val telemetry = telemetry ?: return
        forgetSavedBid(telemetry)
        reportBidExpiry(
            eventTelemetryTracker,
            metricsTelemetryTracker::track,
            telemetry.auction,
            telemetry.auctionPayload,
            telemetry.bidPayload,
            source,
            telemetry.heldSince,
            telemetry.mediatorAttemptPayload,
        )
    }

    // Reports only the loss for the expired bid, without the expiry metric.
    override fun trackExpiryLoss(telemetry: AdLoadTelemetry?) {
        val telemetry = telemetry ?: return
        forgetSavedBid(telemetry)
        reportBidExpiryLoss(
            eventTelemetryTracker = eventTelemetryTracker,
            auction = telemetry.auction,
            auctionPayload = telemetry.auctionPayload,
            bidPayload = telemetry.bidPayload,
            mediatorAttemptPayload = telemetry.mediatorAttemptPayload,
        )
    }

    // Reports only the expiry metric, without the loss event.
    override fun trackExpiryMetric(
        telemetry: AdLoadTelemetry?,
        source: TelemetryMetric.AdExpired.Source,
    ) {
        val telemetry = telemetry ?: return
        forgetSavedBid(telemetry)
        reportBidExpiryMetric(
            metricsTelemetryTracker::track,
            telemetry.auction,
            telemetry.auctionPayload,
            telemetry.bidPayload,
            source,
            telemetry.heldSince,
            telemetry.mediatorAttemptPayload,
        )
    }

    // Shortens a bid's budget to the fallback timeout while a runnable bid remains after it.
    internal fun adapterLoadBudgetMs(auction: Auction, bidIndex: Int): Long {
        // For example, with a budget of 3000, a fallback of 800 and bids [A, B] where B is
        // runnable, A gets 800 and B, being last, gets 3000. If B is known unrunnable, A gets
        // 3000. An AppLovin Waterfall bid is never shortened, and a fallback of 0 or less turns
        // shortening off.
        val budgetMs = adapterLoadBudgetMs(auction)
        val fallbackMs = auction.adLoadFallbackTimeoutMillis ?: adLoadFallbackTimeoutMillis
        val bid = auction.bids.getOrNull(bidIndex)
        if (fallbackMs > 0L && bid?.adNetwork != AdNetwork.AppLovinWaterfall &&
            auction.bids.drop(bidIndex + 1).any { !isKnownUnrunnable(it) }
        ) {
            return minOf(budgetMs, fallbackMs)
        }
        return budgetMs
    }

    override fun clearAuctionDedup(auctionId: String) {
        eventTelemetryTracker.clearAuctionDedup(auctionId)
    }

    // The defaults form the empty snapshot that every load starts from.
    data class AuctionSnapshot(
        val context: TelemetryAuctionContext? = null,
        val auctionPayload: String = "",
        val winningBidderWireName: String? = null,
    )

    // gateWaitMs is the init wait to subtract from durations and budgets. networkRequestStarted is
    // set only after a load attempt, not after creation alone.
    internal data class CreateAttempt<T>(
        val result: CXResult<T>,
        val gateWaitMs: Long,
        val networkRequestStarted: Boolean = false,
    )

    companion object {
        // Results of every auction run by any loader; only the latest one is buffered.
        private val _auctionResults = MutableSharedFlow<AuctionResult>(
            replay = 0,
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
        /**
         * This is the read-only view for subscribers; only emitAuctionResult writes to the
         * underlying flow.
         */
        val auctionResults: SharedFlow<AuctionResult> = _auctionResults.asSharedFlow()
    }
}
