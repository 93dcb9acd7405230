package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import org.json.JSONObject
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AuctionResult
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.connector.InternalAdRevenueObserver
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd
import io.cloudx.sdk.internal.mediator.MediatorAdFingerprint
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.toAdTypeOrNull
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Only non-null fields are written, so absent values are omitted keys rather than JSON nulls.
 */
internal fun IlrdProviderEvent.toAdRevenueJson(): JSONObject = JSONObject().apply {
    put("platform", platform)
    revenue?.let { put("revenue", it.toDouble()) }
    currencyCode?.let { put("currencyCode", it) }
    precision?.let { put("precision", it) }
    countryCode?.let { put("countryCode", it) }
    networkName?.let { put("networkName", it) }
    adUnitId?.let { put("adUnitId", it) }
    thirdPartyAdPlacementId?.let { put("thirdPartyAdPlacementId", it) }
    // Note the renamed keys: rawAdFormat is written as "adFormat" and id as "networkAdId".
    rawAdFormat?.let { put("adFormat", it) }
    creativeId?.let { put("creativeId", it) }
    networkPlacement?.let { put("networkPlacement", it) }
    userSegment?.let { put("userSegment", it) }
    id?.let { put("networkAdId", it) }
}

/**
 * Sends ILRD events to the CloudX backend together with the cached auction results.
 *
 * Collects ILRD events from the [IlrdService] and forwards them with the matching orchestrator
 * attempt, cached Post Bid fill or cached no-fill auction result. Publisher-reported revenue goes
 * through [PublisherReportedIlrd].
 *
 * Also listens to CloudX impression callbacks to drop a cached Post Bid fill when a CloudX
 * impression arrives for the same ad unit.
 */
internal class IlrdTracker(
    private val ilrdService: IlrdService,
    private val eventTelemetryTracker: EventTelemetryTracker,
    auctionResults: SharedFlow<AuctionResult>,
    private val publisherReportedIlrd: PublisherReportedIlrd,
    private val impressionRegistry: OrchestratorImpressionRegistry? = null,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("IlrdTracker"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
    /**
     * Max time an AppLovin ILRD event waits for its orchestrator registry entry before it falls
     * back to the cached Post Bid fill or no-fill auction result.
     */
    private val orchestratorCorrelationGraceMs: Long = 250L,
) {

    private val logger = CXLogger.forComponent("IlrdTracker")

    /**
     * Cached no-fill auction results, keyed by AdType.
     * Used to correlate impressions with the auction that produced them.
     */
    private val noFillAuctions = ConcurrentHashMap<AdType, AuctionResult>()

    /** Subscription to auction results used to keep the caches fresh until handed off. */
    private val auctionResultsJob: Job

    /** Cached Post Bid fills, keyed by AdType. */
    private val postBidFills = ConcurrentHashMap<AdType, PostBidFill>()

    /** Guards [handedOff] and [collectionJob]. */
    private val lifecycleLock = Any()

    /**
     * The ILRD collection job; retained so [handOff] can cancel it.
     */
    private var collectionJob: Job? = null

    /**
     * Set by [handOff]; once true, a collection setup that has not registered yet is abandoned.
     */
    private var handedOff = false

    /** A cached Post Bid fill, kept until a matching ILRD event consumes it or it expires. */
    data class PostBidFill(
        val auctionId: String,
        val cloudXAdUnitId: String,
        val auctionPayload: String,
        val storedAtMs: Long,
        val configPayload: String?,
    )

    /**
     * ILRD send coroutines. Tracked so [handOff] can wait for them to finish before the caches
     * are drained.
     */
    private val sendJobs = Collections.newSetFromMap(ConcurrentHashMap<Job, Boolean>())

    /** Completed on [handOff] to release pending correlation waits. */
    private val correlationWaitEnded = CompletableDeferred<Unit>()

    private val cloudXImpressionListener = object : InternalAdRevenueObserver {
        override fun onAdRevenuePaid(cloudXAd: CloudXAd) {
            onCloudXImpression(cloudXAd)
        }
    }

    init {
        // Start the ILRD collection first, then subscribe to the service.
        scope.launch {
            // CoroutineStart.UNDISPATCHED: run the collector up to its first suspension
            // (registering the events-flow collector) before this coroutine continues to
            // `subscribe()`.
            val collector = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                ilrdService.events.collect { event -> sendEvent(event) }
            }
            // Setup races with handOff; taking the lock here decides whether this collector is
            // registered or abandoned.
            val registered = synchronized(lifecycleLock) {
                when {
                    // Handed off while this setup was running: bail before subscribing.
                    handedOff -> false
                    else -> {
                        collectionJob = collector
                        true
                    }
                }
            }
            if (!registered) {
                // The collector was started before the check, so it must be cancelled here or it
                // would keep collecting after a handoff.
                collector.cancel()
                return@launch
            }

            when (val subResult = ilrdService.subscribe()) {
                is CXResult.Success -> {
                    // Collector already registered above.
                }
                is CXResult.Failure -> {
                    // Without a subscription no events arrive, so the idle collector is cancelled.
                    collector.cancel()
                    logger.w("ILRD subscribe failed: ${subResult.error.formattedMessage}")
                }
            }
        }

        // Keep the no-fill and Post Bid caches fresh from the auction results.
        auctionResultsJob = auctionResults
            .onEach { onAuctionResult(it) }
            .launchIn(scope)

        // Listen to CloudX impressions to invalidate cached Post Bid fills
        AdRevenueDispatcher.register(cloudXImpressionListener)
    }

    /**
     * For an AppLovin ILRD event that is not publisher reported, and only when an impression
     * registry is present, waits up to [orchestratorCorrelationGraceMs] (or until
     * [correlationWaitEnded] completes) so the orchestrator can register the impression.
     */
    private suspend fun awaitCorrelationRegistration(event: IlrdProviderEvent) {
        // Publisher-reported events are never looked up in the registry, so waiting for them would
        // only delay the send.
        if (event.isPublisherReported || impressionRegistry == null) return
        val correlationExpected = event.platform.trim().equals(
            "AppLovin", ignoreCase = true,
        )
        // Bounded so a missing registration falls back instead of hanging revenue.
        if (correlationExpected) {
            // Returns null on timeout; either way the send goes on.
            withTimeoutOrNull(orchestratorCorrelationGraceMs) { correlationWaitEnded.await() }
        }
    }

    /**
     * Wraps a send-pipeline body in a tracked [scope] coroutine, registering its [Job] so
     * [handOff] can wait for it.
     */
    private fun launchSend(block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(block = block).also { job ->
            sendJobs += job
            // Finished jobs remove themselves so the set holds only sends still running.
            job.invokeOnCompletion { sendJobs.remove(job) }
        }

    private fun onAuctionResult(result: AuctionResult) {
        // Orchestrator-driven results are correlated through the impression registry instead.
        if (result.orchestrationId != null) return

        // A no-fill replaces any earlier no-fill for the same ad type; only the latest is kept.
        if (!result.filled) {
            logger.d("Caching no-fill auction: $result")
            noFillAuctions[result.adType] = result
            return
        }

        // A fill makes the earlier no-fill for this ad type stale, so it is dropped even when
        // nothing is cached for the fill.
        noFillAuctions.remove(result.adType)
        // A blank payload would attach nothing to the revenue event, so such fills are not cached.
        if (result.postBid && result.auctionPayload.isNotBlank()) {
            cachePostBidFill(result)
        }
    }

    /** Cache a Post Bid fill for later Post Bid-specific revenue events. */
    private fun cachePostBidFill(result: AuctionResult) {
        // A newer fill for the same ad type overwrites the older one and restarts its
        // time-to-live.
        postBidFills[result.adType] = PostBidFill(
            auctionId = result.auctionId,
            cloudXAdUnitId = result.adUnitId,
            auctionPayload = result.auctionPayload,
            storedAtMs = timeProvider.currentTime(),
            configPayload = result.configPayload,
        )
        logger.d("Post Bid: cached fill (adType=${result.adType}, adUnitId=${result.adUnitId})")
    }

    private fun <V> drainCopy(source: ConcurrentHashMap<AdType, V>): ConcurrentHashMap<AdType, V> {
        val drained = ConcurrentHashMap<AdType, V>()
        // Keys are copied to a list first so removal does not run while the key view is being
        // iterated.
        for (key in source.keys.toList()) source.remove(key)?.let { drained[key] = it }
        return drained
    }

    /**
     * Unsubscribes from the ILRD service, cancels the tracker's scope, unregisters the CloudX
     * impression listener and clears the cached Post Bid fills.
     */
    fun stop() {
        ilrdService.unsubscribe()
        // ILRD collection runs on [scope]; cancel it so late service events are ignored.
        scope.coroutineContext.cancel()
        AdRevenueDispatcher.unregister(cloudXImpressionListener)
        // Clear cached Post Bid fills on stop
        postBidFills.clear()
    }

    /**
     * Merges carried-over caches into this tracker, keeping entries that are already cached.
     */
    fun adopt(state: IlrdCarryState) {
        // An entry already cached here is newer than the carried one, so the carried value only
        // fills gaps.
        for ((key, value) in state.noFillAuctions) noFillAuctions.putIfAbsent(key, value)
        for ((key, value) in state.postBidFills) postBidFills.putIfAbsent(key, value)
    }

    /**
     * Hands this tracker's state over to a successor: stops the ILRD collection and the
     * auction-result caching, detaches from the service and the impression listener, releases
     * pending correlation waits, waits up to [HANDOFF_DRAIN_TIMEOUT_MS] for queued sends
     * (cancelling those still running) and returns the drained caches.
     */
    suspend fun handOff(): IlrdCarryState {
        // The flag is set under the same lock the init setup uses, so either the setup sees it and
        // never subscribes, or its collector is already stored here and gets cancelled below.
        val collector = synchronized(lifecycleLock) {
            handedOff = true
            collectionJob
        }
        // Collection and auction caching stop before the caches are drained, so no new send or
        // cache write can race the drain at the end.
        collector?.cancelAndJoin()
        auctionResultsJob.cancelAndJoin()
        ilrdService.unsubscribe()
        AdRevenueDispatcher.unregister(cloudXImpressionListener)
        // Completing this ends every pending correlation wait at once, so queued sends go on to
        // the cache lookup instead of sitting out the full grace period.
        correlationWaitEnded.complete(Unit)
        // A snapshot is joined because finished jobs remove themselves from the set while it is
        // being read.
        if (withTimeoutOrNull(HANDOFF_DRAIN_TIMEOUT_MS) { sendJobs.toList().joinAll() } == null) {
            logger.w("ILRD handoff: queued sends did not drain in ${HANDOFF_DRAIN_TIMEOUT_MS}ms")
            sendJobs.toList().forEach { it.cancel() }
        }
        // Each entry is removed before it is copied, so a concurrent writer cannot leave an entry
        // both in this tracker and in the carried state.
        return IlrdCarryState(noFillAuctions = drainCopy(noFillAuctions), postBidFills = drainCopy(postBidFills))
    }

    /**
     * Called when a CloudX impression occurs. If a Post Bid fill is cached for
     * that ad unit, remove it so later Post Bid-specific ILRD events do not
     * duplicate already-sent CloudX impressions.
     */
    internal fun onCloudXImpression(cloudXAd: CloudXAd) {
        val adType = cloudXAd.adFormat.toAdTypeOrNull() ?: return
        val fillInfo = postBidFills[adType] ?: return
        // The unit id must match, because one ad type can have fills for different ad units; the
        // conditional remove leaves a fill cached in the meantime alone.
        if (fillInfo.cloudXAdUnitId == cloudXAd.adUnitId && postBidFills.remove(adType, fillInfo)) {
            logger
                .d("Post Bid: invalidated by CloudX impression (adUnitId=${cloudXAd.adUnitId})")
        }
    }

    /**
     * Reports publisher-known revenue data through [PublisherReportedIlrd]. Data with a blank
     * platform name is dropped.
     */
    fun reportRevenueData(data: CloudXRevenueData): Boolean {
        // Checked before handing off, so blank-platform data never reaches the provider.
        if (data.platform.name.isBlank()) {
            logger.w("reportRevenueData: blank platform, dropping")
            return false
        }
        return publisherReportedIlrd.report(data)
    }

    /**
     * Correlates [event] with an orchestrator attempt, a cached Post Bid fill or a cached no-fill
     * auction result and sends it asynchronously; the returned [Job] tracks the send.
     */
    private fun sendEvent(event: IlrdProviderEvent): Job = launchSend {
        // Both caches are read before the correlation wait, so the entries this event may claim
        // are the ones cached when it arrived; a refresh during the wait makes the later
        // conditional remove fail.
        val postBidFill = event.adFormat?.let(postBidFills::get)
        val noFillAuction = event.adFormat?.let(noFillAuctions::get)

        // Give the orchestrator a short window to register the impression.
        awaitCorrelationRegistration(event)

        // Publisher-reported events never go through the impression registry; they use only the
        // auction caches.
        val correlated = event.takeUnless { it.isPublisherReported }?.let { e ->
            impressionRegistry?.pop(
                platform = e.platform,
                mediatorAdUnitId = e.adUnitId,
                fingerprint = MediatorAdFingerprint(
                    creativeId = e.creativeId,
                    networkPlacement = e.thirdPartyAdPlacementId,
                    mediationAuctionId = e.id,
                ),
            )
        }

        // An orchestrator match is sent on its own and leaves both caches untouched for later
        // events.
        if (correlated != null) {
            logger.d("adRevenue event: $event (orchestrator attempt=${correlated.auctionId})")
            eventTelemetryTracker.trackAdRevenue(
                adRevenue = event.toAdRevenueJson(),
                orchestratorAttempt = correlated,
            )
            return@launchSend
        }

        val popped = popPostBidFill(
            event = event,
            postBidFill = postBidFill,
        )
        // A matched Post Bid fill takes precedence over the no-fill auction result.
        val poppedAuctionResult = if (popped != null) {
            null
        } else {
            popAuctionResult(
                adFormat = event.adFormat,
                auctionResult = noFillAuction,
            )
        }

        val auctionResultRaw = popped?.auctionPayload ?: poppedAuctionResult?.auctionPayload
        logger.d("adRevenue event: $event (auction=${popped?.auctionId ?: poppedAuctionResult?.auctionId})")

        val adRevenue = event.toAdRevenueJson()
        eventTelemetryTracker.trackAdRevenue(
            adRevenue = adRevenue,
            auctionPayload = auctionResultRaw,
            configPayload = popped?.configPayload
                ?: poppedAuctionResult?.configPayload,
        )
    }

    /**
     * Consumes the cached Post Bid fill if it has not expired and was not replaced meanwhile.
     *
     * Atomic `remove(key, value)` against concurrent cache refreshes.
     */
    private fun popPostBidFill(event: IlrdProviderEvent, postBidFill: PostBidFill?): PostBidFill? {
        val adType = event.adFormat ?: return null
        val fill = postBidFill ?: return null

        // Check time-to-live
        val age = timeProvider.currentTime() - fill.storedAtMs
        // For example, a fill stored at 0 ms is still valid at 300000 ms and expired at 300001 ms.
        if (age > POST_BID_TTL_MS) {
            // Opportunistic cleanup — if the entry was just replaced, this
            // remove fails and we correctly report "not matched".
            postBidFills.remove(adType, fill)
            logger.d("Post Bid: no match (expired)")
            return null
        }

        // Removing by key and value claims the fill only if it is still the same instance, so two
        // events racing for one fill send its payload at most once.
        if (!postBidFills.remove(adType, fill)) {
            // Concurrent replacement — preserve the new entry, drop our stale match
            logger.d("Post Bid: no match (replaced concurrently)")
            return null
        }

        logger
            .d("Post Bid: matched impression (auction attached, revenue=${event.revenue})")
        return fill
    }

    private fun popAuctionResult(adFormat: AdType?, auctionResult: AuctionResult?): AuctionResult? {
        if (adFormat == null || auctionResult == null) return null

        // No match when the entry was already consumed or replaced concurrently.
        return if (noFillAuctions.remove(adFormat, auctionResult)) auctionResult else null
    }

    companion object {
        private const val TAG = "IlrdTracker"

        /** TTL for Post Bid fills in milliseconds. After this, Post Bid fill is cleared. */
        private const val POST_BID_TTL_MS: Long = 5 * 60 * 1000L

        /**
         * Bound on the [handOff] wait for queued sends so a stuck send can't hang the handoff.
         */
        private const val HANDOFF_DRAIN_TIMEOUT_MS: Long = 1_000L
    }
}
