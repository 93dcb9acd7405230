/*
 * Runs an ad load plan in which groups of mediator attempts are tried in order, with an optional
 * Post Bid attempt afterwards, and returns one loaded ad. Each group's attempts run concurrently.
 * The successful candidates go to an arbiter, and the first group that yields a candidate ends the
 * waterfall. The Post Bid attempt then uses the standard winner's revenue as its floor and
 * replaces that winner if it loads. One OrchestrationOutcome per load collects attempt results for
 * telemetry. Every loaded candidate that is not handed out is passed to cxAdLoader's release, and
 * non-CloudX wrappers that fail to produce an ad are destroyed.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadPublisherExtras
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.Volatile
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Implements AdLoader by orchestrating the plan. Bookkeeping such as dedup, expiry tracking,
 * render failures and release is delegated to cxAdLoader. Attempts named "cloudx" load through
 * cxAdLoader, and the others load through wrappers built by createMediatorWrapper.
 */
internal class OrchestratorAdLoader<T : AdWrapper>(
    private val adUnitId: String,
    private val adUnitName: String?,
    private val adType: AdType,
    private val loadPlan: Config.LoadPlan,
    private val cxAdLoader: CXAdLoader<T>,
    private val createMediatorWrapper: (Config.MediatorAttempt, MediatorAdLifecycleTracker) -> CXResult<T>,
    private val createMediatorAdLifecycleTracker: (TelemetryAuctionContext, String, OrchestrationOutcome) -> MediatorAdLifecycleTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val publisherExtrasProvider: (() -> Map<String, Any?>?)? = null,
    private val selectCandidate: suspend (List<OrchestratorAdCandidate<T>>) -> OrchestratorAdCandidate<T>? =
        OrchestratorCandidateSelector<T>()::select,
    private val orchestrationIdProvider: () -> String = { randomUUID() },
    private val loadSnapshotProvider: () -> CXResult<AuctionLoadSnapshot>,
    internal val logger: CloudXLogger = CXLogger.forAdUnit("OrchestratorAdLoader", adUnitId),
) : AdLoader<T> {

    // Winning bidder wire name of the last finished load. It is set only when the "cloudx" attempt
    // won and is reset to null on every other completed load. lastAuctionSnapshot reads it from
    // any thread.
    @Volatile
    private var lastWinningBidderWireName: String? = null




    /**
     * Loads with a snapshot supplied by the caller; the [AdLoader] override
     * reads it from [loadSnapshotProvider] instead.
     */
    internal suspend fun load(
        loadStartTimeMs: LoadStartTimeMs,
        orchestrationId: String?,
        snapshot: CXResult<AuctionLoadSnapshot>,
    ): CXResult<LoadedAd<T>> {
        // The caller's id takes precedence, so a new id is generated only when none was supplied.
        val resolvedOrchestrationId = orchestrationId ?: orchestrationIdProvider()
        // Shared by every attempt of this load, including concurrent group attempts and Post Bid,
        // and read by each selection event.
        val outcome = OrchestrationOutcome()

        // Check for cancellation before starting the load
        currentCoroutineContext().ensureActive()

        // Capture correct configPayload once loadSnapshot available
        val loadSnapshotValue = (snapshot as? CXResult.Success)?.value
        // Frozen once so all telemetry of this load uses the same config payload and ad unit name.
        // When the snapshot failed, the name falls back to the constructor value and the payload
        // is null.
        val captured = Captured(
            configPayload = loadSnapshotValue?.configPayload,
            adUnitName = loadSnapshotValue?.adUnitName ?: adUnitName,
            loadSnapshot = loadSnapshotValue,
        )
        // Uptime base for the total selection duration reported in trackSelection or
        // trackCancelledSelection.
        val selectionStartMs: UptimeMs = timeProvider.uptimeMillis()
        // The start event is emitted before any rejection, so every start is followed by exactly
        // one selection or failure event unless tracking itself throws.
        eventTelemetryTracker.trackOrchestrationStart(
            orchestrationId = resolvedOrchestrationId,
            adUnitId = adUnitId,
            adUnitType = adType.name,
            adUnitName = captured.adUnitName,
            configPayload = captured.configPayload,
        )

        // A failed snapshot ends the load before plan validation. Its own error is reported and
        // returned unchanged.
        if (snapshot is CXResult.Failure) {
            logger.w("Orchestrator load rejected: ${snapshot.error.message}")
            outcome.postBidAttempted = false
            trackSelection(
                orchestrationId = resolvedOrchestrationId,
                loadSnapshot = captured,
                selectionStartMs = selectionStartMs,
                result = snapshot,
                outcome = outcome,
            )
            // Returned as is, because a Failure carries only the error and no ad.
            return snapshot
        }

        // A malformed plan fails cleanly instead of throwing.
        validatePlan()?.let { error ->
            outcome.postBidAttempted = false
            trackSelection(
                orchestrationId = resolvedOrchestrationId,
                loadSnapshot = captured,
                selectionStartMs = selectionStartMs,
                result = error,
                outcome = outcome,
            )
            return error
        }

        // Read only for logging here; loadCandidates reads it again to decide on Post Bid.
        val postBid = loadPlan.postBid
        logger.d(
            "Starting Orchestrator load with ${loadPlan.groups.size} standard groups, " +
                "postBid=${postBid?.mediatorName ?: "none"}"
        )
        // Extras already in the coroutine context win over publisherExtrasProvider. The provider's
        // map is copied with toMap, so later changes to it do not affect this load.
        val extrasMap =
            currentCoroutineContext()[LoadPublisherExtras.Key]?.extras
                ?: publisherExtrasProvider?.invoke()?.toMap()
        val selection = try {
            // Installs the extras for every nested attempt, so cxAdLoader and the wrappers can
            // read them from the context. With no extras the context is left unchanged.
            withContext(if (extrasMap != null) LoadPublisherExtras(extrasMap) else EmptyCoroutineContext) {
                loadCandidates(
                    loadStartTimeMs = loadStartTimeMs,
                    loadOrchestrationId = resolvedOrchestrationId,
                    loadSnapshot = captured,
                    outcome = outcome,
                )
            }
        } catch (e: CancellationException) {
            // Report the cancelled orchestration before propagating the cancellation.
            trackCancelledSelection(
                orchestrationId = resolvedOrchestrationId,
                loadSnapshot = captured,
                selectionStartMs = selectionStartMs,
                outcome = outcome,
            )
            // Rethrown after the failure event so structured cancellation still propagates to the
            // caller.
            throw e
        }
        // Reports the final result, either the winning candidate's telemetry or the failure with
        // the outcome summary.
        trackSelection(
            orchestrationId = resolvedOrchestrationId,
            loadSnapshot = captured,
            selectionStartMs = selectionStartMs,
            result = selection,
            outcome = outcome,
        )
        // Example: if a non-CloudX mediator wins, or the load fails, this becomes null, so
        // lastAuctionSnapshot no longer reports a CloudX bidder from an earlier load.
        lastWinningBidderWireName =
            (selection as? CXResult.Success)?.value?.let(::resolveWinningBidderWireName)
        // The returned ad is stamped with the resolved orchestration id, even when it was
        // generated here.
        return when (selection) {
            is CXResult.Success -> CXResult.Success(
                selection.value.loadedAd.copy(orchestrationId = resolvedOrchestrationId)
            )

            is CXResult.Failure -> selection
        }
    }

    // Runs the standard waterfall first and then, if the plan has one, the Post Bid attempt.
    // Without Post Bid, the standard result is returned as is.
    private suspend fun loadCandidates(
        loadStartTimeMs: LoadStartTimeMs,
        loadOrchestrationId: String?,
        loadSnapshot: Captured,
        outcome: OrchestrationOutcome,
    ): CXResult<OrchestratorAdCandidate<T>> {
        val standardResult = loadStandardWaterfall(
            loadStartTimeMs = loadStartTimeMs,
            orchestrationId = loadOrchestrationId,
            loadSnapshot = loadSnapshot,
            outcome = outcome,
        )
        // Recorded as false so telemetry can tell "no Post Bid configured" apart from "not
        // reached".
        val postBid = loadPlan.postBid ?: run {
            outcome.postBidAttempted = false
            return standardResult
        }
        return loadPostBid(
            postBid = postBid,
            standardResult = standardResult,
            loadStartTimeMs = loadStartTimeMs,
            orchestrationId = loadOrchestrationId,
            loadSnapshot = loadSnapshot,
            outcome = outcome,
        )
    }

    // Decides between the retained standard candidate and the Post Bid result. A loaded Post Bid
    // always wins, even below the floor, and a failed Post Bid falls back to the standard
    // candidate if there is one. Whichever candidate is not returned is released in the finally
    // block.
    private suspend fun loadPostBid(
        postBid: Config.PostBid,
        standardResult: CXResult<OrchestratorAdCandidate<T>>,
        loadStartTimeMs: LoadStartTimeMs,
        orchestrationId: String?,
        loadSnapshot: Captured,
        outcome: OrchestrationOutcome,
    ): CXResult<OrchestratorAdCandidate<T>> {
        // Null when the standard waterfall failed, in which case Post Bid runs without a floor.
        val standardCandidate = (standardResult as? CXResult.Success)?.value
        // The floor is the standard winner's reported revenue per impression. It is passed to the
        // Post Bid wrapper through AdWrapperLoadParams.
        val floorRevenuePerImpressionUsd = standardCandidate?.loadedAd?.ad?.revenue
        // The candidate handed out; the standard candidate is released unless it is this one
        var selectedCandidate: OrchestratorAdCandidate<T>? = null
        try {
            logger.d(
                "Loading Post Bid mediator=${postBid.mediatorName}, " +
                    "floorRevenuePerImpressionUsd=${floorRevenuePerImpressionUsd ?: "none"}, " +
                    "retainedMediator=${standardCandidate?.attempt?.mediatorName ?: "none"}"
            )
            // Set before the attempt starts, so a cancellation during Post Bid is still reported
            // as attempted.
            outcome.postBidAttempted = true
            val postBidResult = loadAttempt(
                attempt = postBid,
                loadStartTimeMs = loadStartTimeMs,
                orchestrationId = orchestrationId,
                loadSnapshot = loadSnapshot,
                outcome = outcome,
                floorRevenuePerImpressionUsd = floorRevenuePerImpressionUsd,
            )
            return when (postBidResult) {
                is CXResult.Success -> {
                    val selected = postBidResult.value
                    selectedCandidate = selected
                    val ad = selected.loadedAd.ad
                    val postBidRevenue = ad.revenue
                    // Warns only for a finite positive floor and a finite non-negative Post Bid
                    // revenue below it by more than a relative 1e-9. Example: floor 2.0 and
                    // revenue 1.5 give 0.5 > 2e-9, so it warns. Revenue 2.0 − 1e-12 gives a gap
                    // below 2e-9 and no warning. The selection is kept either way.
                    if (
                        floorRevenuePerImpressionUsd != null &&
                        floorRevenuePerImpressionUsd.isFinite() &&
                        floorRevenuePerImpressionUsd > 0.0 &&
                        postBidRevenue.isFinite() &&
                        postBidRevenue >= 0.0 &&
                        floorRevenuePerImpressionUsd - postBidRevenue > floorRevenuePerImpressionUsd * 1e-9
                    ) {
                        logger.w(
                            "Post Bid reported revenue below floor: " +
                                "mediator=${postBid.mediatorName}, " +
                                "network=${ad.networkName}, " +
                                "floorRevenuePerImpressionUsd=$floorRevenuePerImpressionUsd, " +
                                "revenuePerImpressionUsd=$postBidRevenue, " +
                                "precision=${ad.revenuePrecision}; keeping Post Bid selection"
                        )
                    }
                    logger.i(
                        "Selected Post Bid mediator=${postBid.mediatorName}, " +
                            "network=${ad.networkName}, " +
                            "revenue=${postBidRevenue}, " +
                            "replacedRetainedCandidate=${standardCandidate != null}"
                    )
                    postBidResult
                }

                is CXResult.Failure -> {
                    logger.w(
                        "Failed Post Bid mediator=${postBid.mediatorName}: " +
                            "${postBidResult.error.formattedMessage}"
                    )
                    // The standard candidate becomes the selection, so the finally block does not
                    // release it.
                    if (standardCandidate != null) {
                        selectedCandidate = standardCandidate
                        logger.i(
                            "Retained standard " +
                                "mediator=${standardCandidate.attempt.mediatorName} " +
                                "after Post Bid failure"
                        )
                        standardCandidate.toSuccess()
                    } else {
                        // Reached only when the standard waterfall also failed. Because the list
                        // holds two errors, collapseFailures returns the generic MEDIATOR_NO_FILL.
                        collapseFailures(
                            listOf((standardResult as CXResult.Failure).error, postBidResult.error)
                        )
                    }
                }
            }
        } finally {
            // The comparison is by identity. If an exception or cancellation leaves
            // selectedCandidate null, the standard candidate is released too, so it is never
            // leaked when nothing is returned.
            if (standardCandidate !== selectedCandidate) {
                standardCandidate?.loadedAd?.let(::release)
                if (standardCandidate != null) {
                    logger.d(
                        "Discarded standard mediator=${standardCandidate.attempt.mediatorName} " +
                            "after Post Bid"
                    )
                }
            }
        }
    }

    // Tries groups strictly in plan order and stops at the first group that yields a candidate.
    // Later groups are never loaded after a success.
    private suspend fun loadStandardWaterfall(
        loadStartTimeMs: LoadStartTimeMs,
        orchestrationId: String?,
        loadSnapshot: Captured,
        outcome: OrchestrationOutcome,
    ): CXResult<OrchestratorAdCandidate<T>> {
        val failures = ArrayList<CloudXError>()
        for ((groupIndex, group) in loadPlan.groups.withIndex()) {
            // Checked between groups, so a cancelled load does not start the next group.
            currentCoroutineContext().ensureActive()
            val groupPosition = "${groupIndex + 1}/${loadPlan.groups.size}"
            logger.d(
                "Loading Orchestrator group $groupPosition " +
                    "with ${group.mediators.size} attempts"
            )
            val selected = loadGroup(
                group = group,
                groupIndex = groupIndex,
                loadStartTimeMs = loadStartTimeMs,
                orchestrationId = orchestrationId,
                loadSnapshot = loadSnapshot,
                outcome = outcome,
            )
            when (selected) {
                is CXResult.Success -> {
                    val selectedCandidate = selected.value
                    logger.i(
                        "Selected standard " +
                            "mediator=${selectedCandidate.attempt.mediatorName}, " +
                            "network=${selectedCandidate.loadedAd.ad.networkName}, " +
                            "group=$groupPosition"
                    )
                    return selectedCandidate.toSuccess()
                }

                is CXResult.Failure -> failures.add(selected.error)
            }
        }
        logger.w("Standard Orchestrator waterfall exhausted after ${failures.size} failed groups")
        // With a single group, that group's own error passes through. With several groups, the
        // errors collapse into a generic no-fill.
        return collapseFailures(failures)
    }

    // Exactly one error is returned unchanged. Zero or several errors become a generic
    // MEDIATOR_NO_FILL, because no single cause can be chosen.
    private fun collapseFailures(
        failures: List<CloudXError>,
    ): CXResult.Failure = if (failures.size == 1) {
        failures.single().toFailure()
    } else {
        CloudXErrorCode.MEDIATOR_NO_FILL.toFailure("No mediator produced an ad")
    }

    // Launches every attempt in the group concurrently and waits for all of them, so the slowest
    // attempt (bounded by its timeout) sets the group's latency. A single success is taken
    // directly, several go to the arbiter, and all other loaded candidates are released.
    private suspend fun loadGroup(
        group: Config.LoadGroup,
        groupIndex: Int,
        loadStartTimeMs: LoadStartTimeMs,
        orchestrationId: String?,
        loadSnapshot: Captured,
        outcome: OrchestrationOutcome,
    ): CXResult<OrchestratorAdCandidate<T>> {
        val groupPosition = "${groupIndex + 1}/${loadPlan.groups.size}"
        // Concurrent queue because async attempts add to it as they complete. It holds every
        // loaded candidate so the finally block can release losers even when a sibling throws and
        // coroutineScope cancels the group.
        val discarded = ConcurrentLinkedQueue<OrchestratorAdCandidate<T>>()
        var selected: OrchestratorAdCandidate<T>? = null

        try {
            // If any attempt throws, coroutineScope cancels the rest and rethrows. Candidates that
            // already loaded are still in discarded and are released below.
            val results = coroutineScope {
                group.mediators.map { attempt ->
                    async {
                        loadAttempt(
                            attempt = attempt,
                            loadStartTimeMs = loadStartTimeMs,
                            orchestrationId = orchestrationId,
                            loadSnapshot = loadSnapshot,
                            outcome = outcome,
                        ).also { result ->
                            if (result is CXResult.Success) discarded.add(result.value)
                        }
                    }
                }.awaitAll()
            }

            val successes = results.mapNotNull { (it as? CXResult.Success)?.value }
            if (successes.isEmpty()) {
                // Every attempt failed. One attempt passes its error through, and several collapse
                // into no-fill.
                return collapseFailures(results.mapNotNull { (it as? CXResult.Failure)?.error })
            }

            selected = if (successes.size == 1) {
                successes.first()
            } else {
                logger.d(
                    "Selecting ${successes.size} candidates with the arbiter " +
                        "for group=$groupPosition"
                )
                // The arbiter may return null. Its pick is validated below.
                selectCandidate(successes)
            }
            // Accepts the arbiter's pick only if it is one of these exact instances (identity
            // check). Any other object is treated as no selection, so a foreign candidate is never
            // returned while all real ones are released.
            selected = successes.firstOrNull { it === selected }
            return if (selected == null) {
                logger.w("The arbiter did not select a candidate for group=$groupPosition")
                CloudXErrorCode.MEDIATOR_NO_FILL.toFailure("No Orchestrator candidate was selected")
            } else {
                CXResult.Success(selected)
            }
        } finally {
            // Every loaded candidate except the selected one is released
            val losers = discarded.filterNot { it === selected }
            // Cleared before the releases run, so the queue does not keep references to released
            // ads.
            discarded.clear()
            losers.forEach { release(it.loadedAd) }
            if (losers.isNotEmpty()) {
                logger.d("Discarded ${losers.size} losing candidates for group=$groupPosition")
            }
        }
    }

    // Loads one mediator attempt under its optional timeout and reports it with
    // trackMediatorAttempt. A timeout is returned as MEDIATOR_TIMEOUT. A candidate that loaded but
    // is not handed back is released.
    internal suspend fun loadAttempt(
        attempt: Config.MediatorAttempt,
        loadStartTimeMs: LoadStartTimeMs,
        orchestrationId: String?,
        loadSnapshot: Captured,
        outcome: OrchestrationOutcome,
        floorRevenuePerImpressionUsd: RevenuePerImpressionUsd? = null,
    ): CXResult<OrchestratorAdCandidate<T>> {
        val timeoutMs = attempt.timeoutMs
        // Start point of the per-attempt duration in trackMediatorAttempt.
        val attemptStartMs: UptimeMs = timeProvider.uptimeMillis()
        // Built before the load because the CloudX path uses its auctionId and external mediators
        // get it through their lifecycle tracker.
        val attemptContext = mediatorAuctionContext(
            attempt = attempt,
            orchestrationId = orchestrationId,
            loadSnapshot = loadSnapshot,
        )
        // A loaded candidate whose result is not returned (timeout, cancellation) is released
        var selectedCandidate: OrchestratorAdCandidate<T>? = null

        // CloudX attempts load through cxAdLoader, other mediators through their own wrapper
        suspend fun loadSource(): CXResult<OrchestratorAdCandidate<T>> {
            // The mediator name "cloudx" selects the internal auction path, and any other name
            // goes through a wrapper.
            val result = if (attempt.mediatorName != "cloudx") {
                executeMediatorAttempt(
                    attempt = attempt,
                    attemptContext = attemptContext,
                    outcome = outcome,
                    floorRevenuePerImpressionUsd = floorRevenuePerImpressionUsd,
                )
            } else {
                // The per-attempt auctionId and payload are passed on so CloudX auction telemetry
                // matches this attempt.
                cxAdLoader.load(
                    loadStartTimeMs,
                    orchestrationId,
                    attemptContext.auctionId,
                    attempt.telemetryPayload,
                    outcome,
                    loadSnapshot.loadSnapshot,
                )
            }
            val candidateResult: CXResult<OrchestratorAdCandidate<T>> = when (result) {
                is CXResult.Success -> CXResult.Success(OrchestratorAdCandidate(attempt, result.value))
                is CXResult.Failure -> result
            }
            // Recorded as soon as a candidate exists, so a timeout or cancellation that arrives
            // after this point still lets the finally block release it.
            if (candidateResult is CXResult.Success) selectedCandidate = candidateResult.value
            return candidateResult
        }

        return try {
            val attemptResult =
                if (timeoutMs != null) {
                    // withTimeoutOrNull cancels loadSource when time runs out and yields null
                    // instead of throwing. A null timeoutMs means no limit.
                    withTimeoutOrNull(timeoutMs) { loadSource() }
                } else {
                    loadSource()
                }
            // If the caller was cancelled, this throws before tracking and the finally block
            // releases any loaded candidate.
            currentCoroutineContext().ensureActive()
            // Example: with timeoutMs 3000 and a late mediator, the result becomes
            // MEDIATOR_TIMEOUT "<name> attempt timed out after 3000ms".
            val result = attemptResult ?: CloudXErrorCode.MEDIATOR_TIMEOUT.toFailure(
                "${attempt.mediatorName} attempt timed out after ${timeoutMs}ms"
            )
            // Tracked for success, failure and timeout alike, and also updates the shared outcome.
            trackMediatorAttempt(
                attempt = attempt,
                attemptContext = attemptContext,
                attemptStartMs = attemptStartMs,
                selection = result,
                floorRevenuePerImpressionUsd = floorRevenuePerImpressionUsd,
                outcome = outcome,
            )
            // Ownership passes to the caller only when a result actually came back. After a
            // timeout, a candidate set in loadSource is still released. If tracking throws, the
            // candidate is released as well.
            if (attemptResult != null) selectedCandidate = null
            result
        } finally {
            selectedCandidate?.loadedAd?.let(::release)
        }
    }

    // Creates a wrapper for an external mediator, loads it with the optional floor, and wraps a
    // success in a LoadedAd marked EXTERNAL_MEDIATOR. A wrapper that fails to be created is
    // returned as its failure, and a created wrapper is destroyed unless it produced an ad.
    private suspend fun executeMediatorAttempt(
        attempt: Config.MediatorAttempt,
        attemptContext: TelemetryAuctionContext,
        outcome: OrchestrationOutcome,
        floorRevenuePerImpressionUsd: RevenuePerImpressionUsd?,
    ): CXResult<LoadedAd<T>> {
        // Each attempt gets its own lifecycle tracker tied to this attempt's auction context and
        // the shared outcome.
        val wrapperResult = createMediatorWrapper(
            attempt,
            createMediatorAdLifecycleTracker(attemptContext, attempt.telemetryPayload, outcome),
        )
        val wrapper = when (wrapperResult) {
            is CXResult.Success -> wrapperResult.value
            is CXResult.Failure -> return wrapperResult
        }

        // The wrapper is destroyed unless it produced an ad
        var destroyWrapper = true
        return try {
            // If load throws or is cancelled, destroyWrapper is still true and the wrapper is
            // destroyed in the finally block.
            val loadedAd = wrapper.load(AdWrapperLoadParams(floorRevenuePerImpressionUsd))
            when (loadedAd) {
                is CXResult.Success -> {
                    val ad = loadedAd.value
                    // Cleared only on success, because the wrapper now belongs to the returned
                    // LoadedAd and is later disposed through release.
                    destroyWrapper = false
                    val networkName = ad.networkName
                    // External ads carry empty auction and bid payloads. A blank network name is
                    // stored as a null winning bidder name.
                    CXResult.Success(
                        LoadedAd(
                            wrapper,
                            ad,
                            AdLoadTelemetry(
                                attemptContext.copy(winningBidderName = networkName.takeIf { it.isNotBlank() }),
                                "",
                                "",
                                attempt.telemetryPayload,
                                AppBackgroundLatch.mark(),
                                null,
                            ),
                            AdOrigin.EXTERNAL_MEDIATOR,
                        ),
                    )
                }

                is CXResult.Failure -> loadedAd
            }
        } finally {
            // Covers failed loads and exceptions alike.
            if (destroyWrapper) wrapper.destroy()
        }
    }

    // A fresh auctionId for each attempt, so concurrent attempts in a group report separate
    // auctions under the same orchestration id.
    private fun mediatorAuctionContext(
        attempt: Config.MediatorAttempt,
        orchestrationId: String?,
        loadSnapshot: Captured,
    ): TelemetryAuctionContext = TelemetryAuctionContext(
        auctionId = randomUUID(),
        adUnitId = adUnitId,
        orchestrationId = orchestrationId,
        adUnitType = adType.name,
        adUnitName = loadSnapshot.adUnitName,
        mediatorName = attempt.mediatorName,
        configPayload = loadSnapshot.configPayload,
    )

    // Only a CloudX win has a bidder wire name. It is read from cxAdLoader's snapshot of the
    // auction it just ran.
    private fun resolveWinningBidderWireName(
        selection: OrchestratorAdCandidate<T>,
    ): String? {
        if (selection.attempt.mediatorName != "cloudx") return null
        return cxAdLoader.lastAuctionSnapshot.winningBidderWireName
    }

    // Records the attempt in the shared outcome and emits one attempt event. On failure or timeout
    // there is no ad telemetry, so the attempt's own context and payload are used and the price is
    // null.
    private fun trackMediatorAttempt(
        attempt: Config.MediatorAttempt,
        attemptContext: TelemetryAuctionContext,
        attemptStartMs: UptimeMs,
        selection: CXResult<OrchestratorAdCandidate<T>>,
        floorRevenuePerImpressionUsd: RevenuePerImpressionUsd?,
        outcome: OrchestrationOutcome,
    ) {
        val loadedAd = (selection as? CXResult.Success)?.value?.loadedAd
        val selectedRevenue = loadedAd?.ad?.revenue
        outcome.recordAttempt(
            loaded = loadedAd != null,
            priceUsd = selectedRevenue,
        )
        val telemetry = loadedAd?.telemetry
        // A loaded ad's own auction telemetry takes precedence, because for CloudX attempts it
        // comes from cxAdLoader.
        val status = telemetry?.auction ?: attemptContext
        // Measured on uptime from the attempt start, so it includes any time spent waiting on the
        // timeout.
        val attemptDurationMs = timeProvider.uptimeMillis() - attemptStartMs

        eventTelemetryTracker.trackMediatorAttempt(
            auction = status,
            auctionPayload = telemetry?.auctionPayload ?: "",
            bidPayload = telemetry?.bidPayload ?: "",
            durationMs = attemptDurationMs,
            priceUsd = selectedRevenue,
            revenuePrecision = loadedAd?.ad?.revenuePrecision,
            floorUsd = floorRevenuePerImpressionUsd,
            error = (selection as? CXResult.Failure)?.error,
            mediatorAttemptPayload = telemetry?.mediatorAttemptPayload
                ?: attempt.telemetryPayload,
        )
    }

    // Emits the single final event of a load. A success uses the winning ad's telemetry and
    // revenue, and a failure uses the ad unit data captured at the start.
    private fun trackSelection(
        orchestrationId: String,
        loadSnapshot: Captured,
        selectionStartMs: UptimeMs,
        result: CXResult<OrchestratorAdCandidate<T>>,
        outcome: OrchestrationOutcome,
    ) {
        // Measured from the orchestration start, so it includes snapshot rejection, every group
        // and Post Bid.
        val totalDuration = timeProvider.uptimeMillis() - selectionStartMs
        val outcomeSummary = outcome.summary()
        when (result) {
            is CXResult.Success -> {
                val selectedLoadedAd = result.value.loadedAd
                // Every candidate built here carries telemetry. A missing one throws
                // IllegalArgumentException, and no event is sent.
                val telemetry = requireNotNull(selectedLoadedAd.telemetry)
                eventTelemetryTracker.trackOrchestratorSelection(
                    auction = telemetry.auction,
                    auctionPayload = telemetry.auctionPayload,
                    bidPayload = telemetry.bidPayload,
                    durationMs = totalDuration,
                    mediatorAttemptPayload = telemetry.mediatorAttemptPayload,
                    summary = outcomeSummary,
                    postBidAttempted = outcome.postBidAttempted,
                    priceUsd = selectedLoadedAd.ad.revenue,
                )
            }

            is CXResult.Failure -> {
                eventTelemetryTracker.trackOrchestratorSelectionFailure(
                    orchestrationId = orchestrationId,
                    adUnitId = adUnitId,
                    adUnitType = adType.name,
                    adUnitName = loadSnapshot.adUnitName,
                    error = result.error,
                    durationMs = totalDuration,
                    configPayload = loadSnapshot.configPayload,
                    summary = outcomeSummary,
                    postBidAttempted = outcome.postBidAttempted,
                )
            }
        }
    }

    // Reports a cancelled load as a LOAD_FAILED selection failure with the summary gathered so
    // far. Post Bid counts as not attempted when it was never decided.
    private fun trackCancelledSelection(
        orchestrationId: String,
        loadSnapshot: Captured,
        selectionStartMs: UptimeMs,
        outcome: OrchestrationOutcome,
    ) {
        eventTelemetryTracker.trackOrchestratorSelectionFailure(
            orchestrationId = orchestrationId,
            adUnitId = adUnitId,
            adUnitType = adType.name,
            adUnitName = loadSnapshot.adUnitName,
            error = CloudXError(CloudXErrorCode.LOAD_FAILED, "Orchestration cancelled"),
            durationMs = timeProvider.uptimeMillis() - selectionStartMs,
            configPayload = loadSnapshot.configPayload,
            summary = outcome.summary(),
            postBidAttempted = outcome.postBidAttempted ?: false,
        )
    }

    // Logs at error level and returns a MEDIATOR_INVALID_CONFIGURATION failure that carries the
    // same message.
    private fun invalidPlan(message: String): CXResult.Failure {
        logger.e(message)
        return CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION.toFailure(message)
    }

    // Returns null for a usable plan: at least one group, and no group without mediators. The Post
    // Bid entry is not checked here.
    private fun validatePlan(): CXResult.Failure? {
        if (loadPlan.groups.isEmpty()) {
            return invalidPlan("Orchestrator load plan has no groups")
        }
        for (group in loadPlan.groups) {
            if (group.mediators.isEmpty()) {
                return invalidPlan("Orchestrator load plan contains an empty group")
            }
        }
        return null
    }

    // Remaining AdLoader<T> members delegate to cxAdLoader.
    override fun clearAuctionDedup(auctionId: String) = cxAdLoader.clearAuctionDedup(auctionId)
    // Keeps the rest of cxAdLoader's snapshot but replaces the wire name with the orchestrator's
    // own, which is null when a non-CloudX mediator won the last load.
    override val lastAuctionSnapshot: CXAdLoader.AuctionSnapshot
        get() = cxAdLoader.lastAuctionSnapshot.copy(
            winningBidderWireName = lastWinningBidderWireName,
        )
    // Reads a fresh snapshot from loadSnapshotProvider on every call.
    override suspend fun load(
        loadStartTimeMs: LoadStartTimeMs,
        orchestrationId: String?,
    ): CXResult<LoadedAd<T>> =
        load(loadStartTimeMs, orchestrationId, loadSnapshotProvider())

    override fun recordBidderRenderFailure(
        bidder: String?,
        error: CloudXError,
        latencyMs: Long,
    ) = cxAdLoader.recordBidderRenderFailure(bidder, error, latencyMs)

    // Every release in this class, including external mediator ads whose wrapper was kept, goes
    // through cxAdLoader.
    override fun release(loadedAd: LoadedAd<out T>) = cxAdLoader.release(loadedAd)

    override fun trackExpiry(
        telemetry: AdLoadTelemetry?,
        source: TelemetryMetric.AdExpired.Source,
    ) = cxAdLoader.trackExpiry(telemetry, source)

    override fun trackExpiryLoss(telemetry: AdLoadTelemetry?) =
        cxAdLoader.trackExpiryLoss(telemetry)

    override fun trackExpiryMetric(
        telemetry: AdLoadTelemetry?,
        source: TelemetryMetric.AdExpired.Source,
    ) = cxAdLoader.trackExpiryMetric(telemetry, source)
}
