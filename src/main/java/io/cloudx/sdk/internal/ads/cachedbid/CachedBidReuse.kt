/*
 * Saves the winning interstitial bid of an auction so that a later process can replay it instead
 * of running a new auction, and reports every reuse or drop as telemetry. onWinnerLoaded writes a
 * record tagged with this process's token and schedules its deletion at expiry. takeForReplay
 * reads a record left by a different process, judges its freshness, claims it in the store, and
 * then either returns a CachedBidReplay or reports why it was dropped. The caller reports the
 * replay's outcome through onReplayLoaded, onReplayFailed or onReplayExpired, and a loaded replay
 * is written back under this process's token. sweepExpired claims and reports stale records from
 * other processes and rechecks fresh ones at their expiry, all on one shared coroutine scope.
 */
package io.cloudx.sdk.internal.ads.cachedbid

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.Auction
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.FillOrigin
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.parseSavedBid
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryBidOutcome
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.randomUUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * adapterStarted decides whether a fresh saved bid may be replayed, processToken tells records
 * written by this process apart from records written by others, and scope runs every sweep and
 * expiry check, so cancelling it in stop ends them all.
 */
internal class CachedBidReuse(
    private val store: CachedBidStore,
    private val adapterStarted: (AdNetwork) -> Boolean,
    private val autoTime: AutoTimeProvider,
    private val trackMetric: (TelemetryMetric) -> Unit,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val processToken: String = PROCESS_TOKEN,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {

    private val logger: CloudXLogger = CXLogger.forComponent("CachedBidReuse")

    /**
     * Holds at most one pending check per ad unit id; the stored auction id lets cancelExpiryCheck
     * cancel only a check that belongs to the auction being forgotten.
     */
    private val expiryChecks = ConcurrentHashMap<String, ExpiryCheck>()

    /**
     * A plain class compares by reference, so expiryChecks.remove(key, check) removes only this
     * exact instance and never a newer check registered for the same ad unit.
     */
    private class ExpiryCheck(
        val auctionId: String,
        val job: Job,
    )

    fun clearAll() {
        store.clearAll()
    }

    /**
     * The scope is cancelled before the store closes, so no pending check or sweep reaches the
     * store afterwards; a cancelled scope cannot start new jobs, so sweeps and expiry checks stay
     * dead after this.
     */
    fun discard() {
        stop()
        store.close()
        store.clearAll()
    }

    /**
     * The expiry check is cancelled first so that its timer cannot act on this auction later.
     */
    fun forget(adUnitId: String, auctionId: String) {
        cancelExpiryCheck(adUnitId, auctionId)
        store.deleteIfSavedHere(adUnitId, auctionId)
    }

    fun forgetBeforeShow(adUnitId: String, auctionId: String) {
        cancelExpiryCheck(adUnitId, auctionId)
        store.deleteNowIfSavedHere(adUnitId, auctionId)
    }

    /**
     * Uses the monotonic elapsed clock, which wall-clock changes do not move; expiresAtElapsedMs
     * is set in take as the take time plus the remaining freshness.
     */
    fun isExpired(replay: CachedBidReplay): Boolean =
        timeProvider.elapsedRealtime() >= replay.expiresAtElapsedMs

    fun onReplayExpired(replay: CachedBidReplay) {
        trackMetric(replay.dropped(TelemetryMetric.CachedBidDropped.Reason.Expired))
    }

    fun onReplayFailed(replay: CachedBidReplay, error: CloudXError) {
        trackMetric(
            replay.dropped(
                TelemetryMetric.CachedBidDropped.Reason.LoadFailed,
                errorCode = error.code.code,
            )
        )
    }

    fun onReplayLoaded(replay: CachedBidReplay) {
        trackMetric(
            TelemetryMetric.CachedBidReused(
                auction = replay.metricAuction,
                auctionPayload = replay.auction.auctionPayload,
                bidPayload = replay.auction.bids.single().bidPayload,
                bidAgeMs = replay.bidAgeMs,
            )
        )
        // The record is written back carrying this process's token, so take in this process skips
        // it while a later process can claim it again; its deletion is timed to the replay's own
        // expiry.
        val resave = replay.resave ?: return
        try {
            store.save(resave.adUnitId, resave.auctionId) { resave }
            deleteAtExpiry(resave.adUnitId, resave.auctionId, replay.expiresAtElapsedMs)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            logger.w(
                "Could not save the replayed bid for ${resave.adUnitId}",
                exception,
            )
        }
    }

    fun onWinnerLoaded(
        adUnitId: String,
        adUnitName: String,
        adType: AdType,
        auction: Auction,
        winner: Bid,
        bidOutcomes: List<TelemetryBidOutcome>,
    ) {
        // Any failed guard returns without saving: only cacheable interstitial bids from unguarded
        // networks, with a bid payload and a config payload, and outside orchestration or mediator
        // attempts are kept.
        try {
            if (!winner.cacheable) return
            if (adType != AdType.Interstitial) return
            if (winner.adNetwork.isGuarded()) return
            if (auction.orchestrationId != null || auction.mediatorAttemptPayload.isNotEmpty()) return
            if (winner.bidPayload.isEmpty()) return
            // An auction that is itself a replay carries a reuse mark and is not saved here;
            // onReplayLoaded handles saving it again.
            if (auction.cachedBidReuse != null) return
            val configPayload = auction.configPayload ?: return

            val nowElapsedMs = timeProvider.elapsedRealtime()
            val nowWallMs = timeProvider.currentTime()
            val ttlMs = winner.effectiveTtl.inWholeMilliseconds
            // When the receipt time is unknown, the TTL is counted from now.
            val receivedAtElapsedMs = auction.bidReceivedAtElapsedRealtime ?: nowElapsedMs
            store.save(adUnitId, auction.auctionId) {
                // Without a trusted clock the saved wall time cannot be checked later.
                if (!autoTime.isAutoTime()) return@save null
                // Without raw JSON there is nothing that parseSavedBid could rebuild later, so the
                // builder gives up with null.
                val bidJson = winner.rawJson?.toString() ?: return@save null
                CachedBidRecord(
                    processToken,
                    adUnitId,
                    auction.adUnitName ?: adUnitName,
                    adType,
                    auction.auctionId,
                    auction.auctionPayload,
                    auction.arbiterAuctionPayload,
                    configPayload,
                    winner.adNetwork.networkName,
                    winner.revenue,
                    winner.exp,
                    ttlMs,
                    bidJson,
                    winner.roundId,
                    winner.lineItemId,
                    bidOutcomes,
                    cachedBidSavedAtWallMs(receivedAtElapsedMs, nowElapsedMs, nowWallMs),
                )
            }
            // The deadline is the receipt time plus the TTL on the elapsed clock; for example,
            // received at 10_000 with a TTL of 300_000, the delete check runs at 310_000.
            deleteAtExpiry(adUnitId, auction.auctionId, receivedAtElapsedMs + ttlMs)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            logger.w(
                "Could not save the winning bid for $adUnitId",
                exception,
            )
        }
    }

    fun stop() {
        scope.cancel()
    }

    /**
     * The job is returned so that the caller can wait for the sweep or cancel it.
     */
    fun sweepExpired(): Job = scope.launch {
        try {
            store.readAll().forEach { sweep(it) }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            logger.w("Could not sweep the saved bids: ${exception::class.java.simpleName}")
        }
    }

    /**
     * Reading runs on the IO dispatcher; any non-cancellation failure is logged and treated as
     * having no saved bid.
     */
    suspend fun takeForReplay(
        adUnitId: String,
        adUnitName: String,
        adType: AdType,
        loadSnapshot: AuctionLoadSnapshot?,
    ): CachedBidReplay? {
        try {
            return withContext(Dispatchers.IO) {
                take(adUnitId, adUnitName, adType, loadSnapshot)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            logger.w(
                "Could not read the saved bid for $adUnitId: ${exception::class.java.simpleName}",
            )
            return null
        }
    }

    private suspend fun take(
        adUnitId: String,
        adUnitName: String,
        adType: AdType,
        loadSnapshot: AuctionLoadSnapshot?,
    ): CachedBidReplay? {
        val record = when (val read = store.read(adUnitId)) {
            CachedBidRead.Missing -> return null
            // An unreadable record has no auction to describe, so the drop is reported with an
            // empty auction id and an age of zero.
            CachedBidRead.Unreadable -> {
                trackMetric(
                    TelemetryMetric.CachedBidDropped(
                        auction = TelemetryAuctionContext(
                            auctionId = "",
                            adUnitId = adUnitId,
                            adUnitType = adType.name,
                            adUnitName = adUnitName,
                        ),
                        reason = TelemetryMetric.CachedBidDropped.Reason.Unreadable,
                        bidAgeMs = 0L,
                    )
                )
                return null
            }
            is CachedBidRead.Found -> read
        }

        // A record written by this same process is never replayed by it.
        if (record.record.processToken == processToken) return null

        val saved = record.record
        val verdict = verdictNow(saved)
        val nowElapsedMs = timeProvider.elapsedRealtime()
        // The age is zero for rewound or untrusted clock verdicts, because only Fresh and Expired
        // carry an age.
        val bidAgeMs = verdict.ageMs()
        val bid = parseSavedBid(saved.bidJson, saved.roundId, saved.lineItemId)

        // The checks run in order: format mismatch, then unparseable bid, then guarded network,
        // then freshness. A fresh bid whose adapter has not started is dropped as LoadFailed, and
        // any verdict other than Fresh maps through dropReason.
        val preClaimReason = when {
            saved.adType != adType -> TelemetryMetric.CachedBidDropped.Reason.FormatMismatch
            bid == null -> TelemetryMetric.CachedBidDropped.Reason.Unparseable
            bid.adNetwork.isGuarded() -> TelemetryMetric.CachedBidDropped.Reason.GuardedNetwork
            verdict is CachedBidExpiryVerdict.Fresh ->
                if (adapterStarted(bid.adNetwork)) {
                    null
                } else {
                    TelemetryMetric.CachedBidDropped.Reason.LoadFailed
                }
            else -> verdict.dropReason()
        }
        // Only the caller that wins the claim replays or reports the saved bid.
        if (!store.claim(adUnitId, record.version, saved.auctionId)) return null

        // Replay needs no drop reason, a parsed bid and a Fresh verdict; the last two checks also
        // give the compiler the smart casts used below.
        if (preClaimReason == null && bid != null && verdict is CachedBidExpiryVerdict.Fresh) {
            // Without a load snapshot, the origin is built with null payloads and a zero, and in
            // every case the saved config payload and ad unit name override it.
            val loadState = loadSnapshot?.origin(adUnitId, saved.auctionId, adUnitName)
                ?: FillOrigin(null, null, 0, adUnitId, adUnitName, saved.auctionId)
            val replayLoadState = loadState.copy(
                configPayload = saved.configPayload,
                adUnitName = saved.adUnitName,
            )
            val replayAuction = Auction(
                auctionId = saved.auctionId,
                bids = listOf(bid),
                auctionPayload = saved.auctionPayload,
                arbiterAuctionPayload = saved.arbiterAuctionPayload,
                bidReceivedAtElapsedRealtime = backdatedReceivedAtElapsedMs(
                    nowElapsedMs,
                    bid.effectiveTtl.inWholeMilliseconds,
                    verdict.remainingMs,
                ),
                adapterLoadTimeoutMillis = loadSnapshot?.adapterLoadTimeoutMillis,
                origin = replayLoadState,
                postBidEnabled = loadSnapshot?.postBidEnabled,
                cachedBidReuse = CachedBidReuseMark(bidAgeMs),
            )
            // The replay expires at the take time plus the remaining freshness; for example, taken
            // at 5_000 with 120_000 left, isExpired turns true at 125_000.
            return CachedBidReplay(
                auction = replayAuction,
                bidOutcomes = saved.bidOutcomes,
                bidAgeMs = bidAgeMs,
                metricAuction = saved.metricAuction(),
                takenAtElapsedMs = nowElapsedMs,
                expiresAtElapsedMs = nowElapsedMs + verdict.remainingMs,
                resave = saved.copy(processToken = processToken),
            )
        }

        // Only a caller that won the claim reaches this point, so each saved bid is reported
        // dropped once. The error code is ADAPTER_NOT_INITIALIZED only for a LoadFailed drop.
        trackMetric(
            TelemetryMetric.CachedBidDropped(
                auction = saved.metricAuction(),
                auctionPayload = saved.auctionPayload,
                bidPayload = bid?.bidPayload ?: "",
                reason = preClaimReason ?: TelemetryMetric.CachedBidDropped.Reason.Unparseable,
                errorCode = CloudXErrorCode.ADAPTER_NOT_INITIALIZED.code
                    .takeIf { preClaimReason == TelemetryMetric.CachedBidDropped.Reason.LoadFailed },
                bidAgeMs = bidAgeMs,
            )
        )
        return null
    }

    /**
     * Fresh records from other processes get a recheck at their expiry, and stale ones are claimed
     * before being reported so that only one caller reports them.
     */
    private fun sweep(found: CachedBidRead.Found) {
        val saved = found.record
        if (saved.processToken == processToken) return
        val verdict = verdictNow(saved)
        val nowElapsedMs = timeProvider.elapsedRealtime()
        val reason = verdict.dropReason()
        if (reason == null) {
            // Still fresh: look at it again once it can have expired.
            val fresh = verdict as CachedBidExpiryVerdict.Fresh
            // replace = false keeps any check already pending for this ad unit, such as a delete
            // scheduled by a save. The action reads the record again, because by then it may have
            // been replaced or claimed.
            scheduleExpiryCheck(
                adUnitId = saved.adUnitId,
                auctionId = saved.auctionId,
                atElapsedMs = nowElapsedMs + fresh.remainingMs,
                replace = false,
                action = {
                    val current = store.readNow(saved.adUnitId)
                    if (current is CachedBidRead.Found) sweep(current)
                },
            )
            return
        }
        if (!store.claim(saved.adUnitId, found.version, saved.auctionId)) return
        val bid = parseSavedBid(saved.bidJson, saved.roundId, saved.lineItemId)
        trackMetric(
            TelemetryMetric.CachedBidDropped(
                auction = saved.metricAuction(),
                auctionPayload = saved.auctionPayload,
                bidPayload = bid?.bidPayload ?: "",
                reason = reason,
                bidAgeMs = verdict.ageMs(),
            )
        )
    }

    /**
     * Expiry is judged by decideCachedBidExpiry from the current wall time and whether automatic
     * time is on.
     */
    private fun verdictNow(record: CachedBidRecord): CachedBidExpiryVerdict {
        val autoTime = this.autoTime.isAutoTime()
        return decideCachedBidExpiry(record, timeProvider.currentTime(), autoTime)
    }

    private fun scheduleExpiryCheck(
        adUnitId: String,
        auctionId: String,
        atElapsedMs: Long,
        replace: Boolean,
        action: () -> Unit,
    ) {
        lateinit var check: ExpiryCheck
        // The job starts lazily so that it cannot run before check is assigned and registered in
        // the map.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            awaitElapsed(atElapsedMs)
            // The entry is removed before the action runs, so an action that calls sweep again can
            // register a new check through putIfAbsent.
            expiryChecks.remove(adUnitId, check)
            guarded("check the saved bid for $adUnitId") { action() }
        }
        check = ExpiryCheck(auctionId, job)

        // With replace, the newest check wins and the old job is cancelled; without it, an
        // existing check wins and the new job is cancelled before it ever starts.
        if (replace) {
            expiryChecks.put(adUnitId, check)?.job?.cancel()
        } else if (expiryChecks.putIfAbsent(adUnitId, check) != null) {
            job.cancel()
            return
        }
        // The entry is removed on completion or cancellation, but only if it is still this same
        // check.
        job.invokeOnCompletion { expiryChecks.remove(adUnitId, check) }
        job.start()
    }

    /**
     * Waits in slices of at most RECHECK_MS and reads the elapsed clock again after each one; for
     * example, 150_000 ms left gives delays of 60_000, 60_000 and 30_000.
     */
    private suspend fun awaitElapsed(atMs: Long) {
        while (true) {
            val remainingMs = atMs - timeProvider.elapsedRealtime()
            if (remainingMs <= 0L) return
            delay(remainingMs.coerceAtMost(RECHECK_MS))
        }
    }

    private fun deleteAtExpiry(adUnitId: String, auctionId: String, expiresAtElapsedMs: Long) {
        // replace = true, so the deadline of the latest save for an ad unit replaces any earlier
        // check.
        scheduleExpiryCheck(adUnitId, auctionId, expiresAtElapsedMs, replace = true) {
            store.deleteIfSavedHere(adUnitId, auctionId)
        }
    }

    private fun cancelExpiryCheck(adUnitId: String, auctionId: String) {
        val check = expiryChecks[adUnitId] ?: return
        // remove(key, check) succeeds only if the same check is still registered, so a check
        // swapped in meanwhile is neither removed nor cancelled.
        if (check.auctionId == auctionId && expiryChecks.remove(adUnitId, check)) {
            check.job.cancel()
        }
    }

    /**
     * Failures are logged by exception class name only, and cancellation passes through.
     */
    private inline fun guarded(what: String, block: () -> Unit) {
        try {
            block()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            logger.w("Could not $what: ${exception::class.java.simpleName}")
        }
    }

    /**
     * Guarded and unknown networks are never saved and never replayed.
     */
    private fun AdNetwork.isGuarded(): Boolean =
        this in GUARDED_NETWORKS || this is AdNetwork.Unknown

    private fun CachedBidExpiryVerdict.ageMs(): Long = when (this) {
        is CachedBidExpiryVerdict.Fresh -> ageMs
        is CachedBidExpiryVerdict.Expired -> ageMs
        else -> 0L
    }

    /**
     * Null only for Fresh; every other verdict maps to its drop reason.
     */
    private fun CachedBidExpiryVerdict.dropReason(): TelemetryMetric.CachedBidDropped.Reason? = when (this) {
        is CachedBidExpiryVerdict.Fresh -> null
        is CachedBidExpiryVerdict.Expired -> TelemetryMetric.CachedBidDropped.Reason.Expired
        CachedBidExpiryVerdict.ClockRewound -> TelemetryMetric.CachedBidDropped.Reason.ClockRewound
        CachedBidExpiryVerdict.UntrustedClock -> TelemetryMetric.CachedBidDropped.Reason.UntrustedClock
    }

    /**
     * The mediator name is fixed to "cloudx", and the saved bidder name is reported as the winning
     * bidder.
     */
    private fun CachedBidRecord.metricAuction(): TelemetryAuctionContext = TelemetryAuctionContext(
        auctionId = auctionId,
        adUnitId = adUnitId,
        adUnitType = adType.name,
        adUnitName = adUnitName,
        mediatorName = "cloudx",
        winningBidderName = bidder,
        configPayload = configPayload,
    )

    private fun CachedBidReplay.dropped(
        reason: TelemetryMetric.CachedBidDropped.Reason,
        errorCode: Int? = null,
    ): TelemetryMetric.CachedBidDropped {
        // The reported age is the age at take plus the time since the take, clamped at zero; for
        // example, 40_000 at take and dropped 2_500 ms later gives 42_500.
        val sinceTakenMs = (timeProvider.elapsedRealtime() - takenAtElapsedMs).coerceAtLeast(0L)
        return TelemetryMetric.CachedBidDropped(
            auction = metricAuction,
            auctionPayload = auction.auctionPayload,
            bidPayload = auction.bids.single().bidPayload,
            reason = reason,
            errorCode = errorCode,
            bidAgeMs = sinceTakenMs + bidAgeMs,
        )
    }

    companion object {
        /**
         * The longest single delay that awaitElapsed takes before it reads the clock again.
         */
        const val RECHECK_MS = 60_000L

        val GUARDED_NETWORKS: Set<AdNetwork> = setOf(
            AdNetwork.GoogleWaterfall,
            AdNetwork.GoogleAdManager,
            AdNetwork.AppLovinWaterfall,
            AdNetwork.AppLovin,
        )

        /**
         * Generated once when the companion object is initialized, so each process run gets its
         * own token.
         */
        val PROCESS_TOKEN: String = randomUUID()
    }
}
