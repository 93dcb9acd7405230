package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.reportBidExpiry
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuse
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.util.ThreadUtils

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Per-adunit coordinator for parked (uncommitted) fills and preloads.
 *
 * A deposited fill is kept here, with rendering suspended, until it is adopted or until its TTL
 * elapses. An expired or displaced fill is destroyed, firing a destroyed callback and cleaning up
 * the cached bid.
 */
internal class AdUnitCoordinator(
    val adUnitId: String,
    private val metricsTelemetryTracker: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
    private val eventTelemetryTracker: () -> EventTelemetryTracker? = { CXSdk.instanceOrNull?.sdkContext?.eventTelemetryTracker },
    private val timeProvider: TimeProviderService = TimeProviderService(),
    // The CoroutineScope uses the main thread.
    private val scope: CoroutineScope = ThreadUtils.createMainScope("AdUnitCoordinator"),
    cacheEnabledProvider: () -> Boolean = { false },
    private val cachedBidReuse: () -> CachedBidReuse? = { CXSdk.instanceOrNull?.sdkContext?.cachedBidReuse },
) {
    internal val logger: CloudXLogger = CXLogger.forAdUnit("AdUnitCoordinator", adUnitId)

    private val cacheEnabledProviderHolder = AtomicReference(cacheEnabledProvider)

    private val activeTokens: MutableSet<LoadToken> = Collections.newSetFromMap(ConcurrentHashMap())
    // Guards the capacity check + token registration in [tryBeginPublisherLoad] so two concurrent loads
    // can't both observe "below cap" and exceed it.
    private val capLock = Any()

    private val fillEntry = AtomicReference<FillEntry?>(null)
    private val fillExpiryJob = AtomicReference<Job?>(null)
    private val destroyedAuctionIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    /** One preloaded fill per adunit, deposited uncommitted. */
    internal val preloadInFlight = AtomicBoolean(false)
    internal val preloadJob = AtomicReference<Job?>(null)
    @Volatile
    private var preloadLoader: PreloadLoader? = null
    private val backoffUntilMs = AtomicLong(0L)
    private val backoffStep = AtomicInteger(0)

    // Per-adunit preload counters for the guardrail and diagnostics.
    private val preloadsCreated = AtomicInteger(0)
    private val preloadsCommitted = AtomicInteger(0)
    private val preloadsExpiredUnused = AtomicInteger(0)
    private val autoDisabled = AtomicBoolean(false)

    /** Cancels the pending load if [entry] is still in flight. */
    private fun cancelPendingLoad(entry: FillEntry) {
        (entry as? FillEntry.InFlight)?.pendingLoad?.runCatching { cancel() }
    }

    /** Cancels any pending/in-flight preload and clears the guard. */
    private fun cancelPreload() {
        preloadJob.getAndSet(null)?.cancel()
        preloadInFlight.set(false)
    }

    /** Deposits a preloaded fill; returns false if the deposit was refused. */
    internal fun coordinatorDepositPreload(entry: FillEntry.Loaded, config: PreloadConfig): Boolean {
        if (!depositUncommitted(entry)) {
            return false
        }
        logger.i("Preloaded fill deposited (auction=${entry.auctionId})")
        return true
    }

    private fun destroyFill(entry: FillEntry, reason: String) {
        // Guards against destroying the same auction twice when several paths race to remove one
        // fill; adoption removes the id again so a re-deposit of that auction can still be
        // destroyed later.
        if (!destroyedAuctionIds.add(entry.auctionId)) {
            logger.d("Skipping already-destroyed fill (auction=${entry.auctionId})")
            return
        }
        cancelPendingLoad(entry)
        runCatching { cachedBidReuse()?.forget(adUnitId, entry.auctionId) }
        if (entry.source == "preload") {
            preloadsExpiredUnused.incrementAndGet()
            metricsTelemetryTracker.track(TelemetryMetric.PreloadExpiredUnused)
        }
        metricsTelemetryTracker.track(
            TelemetryMetric.FillExpiredUncommitted(
                auction = entry.auctionContext,
                auctionPayload = entry.auctionPayload,
                mediatorAttemptPayload = entry.mediatorAttemptPayload,
                bidPayload = entry.bidPayload,
                reason = reason,
            )
        )
        // Bid expiry is reported only for timer-driven destruction; displacement, flushes and
        // activity loss are not counted as expired bids.
        if (entry.bidDeadlineBinding && (reason == REASON_TTL || reason == REASON_PRELOAD_EXPIRED)) {
            runCatching {
                eventTelemetryTracker()?.let {
                    reportBidExpiry(
                        it,
                        metricsTelemetryTracker::track,
                        entry.auctionContext,
                        entry.auctionPayload,
                        entry.bidPayload,
                        TelemetryMetric.AdExpired.Source.TimerElapsed,
                        entry.heldSince,
                        entry.mediatorAttemptPayload,
                    )
                }
            }
        }
        // Release the ad-quality gates held by an SDK-reloaded fill.
        if (entry.source == "sdk_reload") {
            runCatching { AdQualityGateHolder.notifyDestroyed(entry.wrapper) }
        }
        runCatching { entry.wrapper.trackDestroyed(reason) }
        runCatching { entry.wrapper.destroy() }
        runCatching { eventTelemetryTracker()?.clearAuctionDedup(entry.auctionId) }
        logger.i("Destroyed uncommitted fill (auction=${entry.auctionId}, source=${entry.source}, reason=$reason)")
    }

    /** A preload deposit was rejected by the inventory policy; destroy the orphan before it leaks. */
    internal fun destroyOrphanPreloadWrapper(entry: FillEntry.Loaded) {
        runCatching { entry.wrapper.trackDestroyed(REASON_PRELOAD_DEPOSIT_FAILED) }
        runCatching { entry.wrapper.destroy() }
        runCatching { eventTelemetryTracker()?.clearAuctionDedup(entry.auctionId) }
        logger.w("Preload fill rejected by inventory; destroyed orphan (auction=${entry.auctionId})")
    }

    /** Evaluates the commit-rate guardrail once enough preloads have been created. */
    internal fun evaluateGuardrail(config: PreloadConfig) {
        val floor = config.commitRateFloorPct
        if (floor <= 0) {
            return
        }
        val created = preloadsCreated.get()
        // Needs at least GUARDRAIL_CREATED_FLOOR preloads before the rate means anything; with
        // fewer, one unused preload would already fall below the floor.
        if (created < GUARDRAIL_CREATED_FLOOR) {
            return
        }
        if (autoDisabled.get()) {
            return
        }
        val committed = preloadsCommitted.get()
        val commitRate = if (created > 0) committed.toDouble() / created else 0.0
        // The compareAndSet makes sure the disable metric fires once even when several preloads
        // finish together. For example, a 20% floor with 1 committed of 6 created (about 16.7%)
        // disables preloading.
        if (commitRate < floor / 100.0 && autoDisabled.compareAndSet(false, true)) {
            metricsTelemetryTracker.track(TelemetryMetric.PreloadDisabled(commitRate))
            logger.w(
                "Preload auto-disabled for $adUnitId (commitRate=$commitRate, floor=${floor}%)"
            )
        }
    }

    /** Records a failed preload and extends the backoff window. */
    internal fun recordPreloadFailure() {
        val step = backoffStep.getAndIncrement()
        // Backoff doubles with each consecutive failure, starting at 5 s: 5, 10, 20, 40, 80, 160
        // s, then capped at 300 s from the seventh failure onward.
        val backoff = (PRELOAD_BACKOFF_BASE_MS * PRELOAD_BACKOFF_FACTOR.pow(step.toDouble())).toLong().coerceAtMost(PRELOAD_BACKOFF_CAP_MS)
        backoffUntilMs.set(timeProvider.elapsedRealtime() + backoff)
        logger.i("Preload failed; backing off for ${backoff}ms (step=$step)")
    }

    /** Resets the backoff window after a successful preload, adoption or publisher load. */
    internal fun resetPreloadBackoff() {
        backoffStep.set(0)
        backoffUntilMs.set(0)
    }

    private fun resolveActivity(context: Context?): Activity? {
        var c = context
        while (c != null) {
            if (c is Activity) return c
            // Walks the ContextWrapper chain; any non-wrapper context that is not an Activity ends
            // the search with null.
            c = (c as? ContextWrapper)?.baseContext
        }
        return null
    }

    private fun scheduleExpiry(entry: FillEntry) {
        fillExpiryJob.set(
            scope.launch {
                // TTL counts from creation, not from deposit, so an entry that was held elsewhere
                // first gets only what is left; a negative remainder expires it at once.
                val elapsed = timeProvider.elapsedRealtime() - entry.createdAt
                delay((entry.ttlMs - elapsed).coerceAtLeast(0L))
                // Only the caller that swaps this exact entry out of the slot may destroy it; if
                // adoption, displacement or a flush got there first, the timer does nothing.
                if (fillEntry.compareAndSet(entry, null)) {
                    // The timer job clears its own reference; cancelling itself here only takes
                    // effect at the next suspension point, and there is none before destroyFill
                    // runs.
                    fillExpiryJob.getAndSet(null)?.cancel()
                    // A preload that expired uncommitted is reported as a preload outcome.
                    val reason = if (entry.source == "preload") REASON_PRELOAD_EXPIRED else REASON_TTL
                    destroyFill(entry, reason)
                }
            }
        )
    }

    private fun startPreload(config: PreloadConfig) {
        val loader = preloadLoader
        // With no loader wired, the guard claimed in onImpression is released here so later
        // impressions can try again.
        if (loader == null) {
            preloadInFlight.set(false)
            return
        }
        preloadsCreated.incrementAndGet()
        metricsTelemetryTracker.track(TelemetryMetric.PreloadStarted)
        // Started lazily so that preloadJob is set before the body can run; otherwise a fast load
        // could reach the finally block before registration and leave the guard set.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            var cancelled = false
            try {
                when (val outcome = loader.load()) {
                    is PreloadOutcome.Loaded -> {
                        if (coordinatorDepositPreload(outcome.entry, config)) {
                            resetPreloadBackoff()
                        } else {
                            // Rejected deposit: destroy the orphan so it doesn't leak uncommitted, and
                            // count it as a failure to extend backoff.
                            destroyOrphanPreloadWrapper(outcome.entry)
                            recordPreloadFailure()
                        }
                    }
                    is PreloadOutcome.Failed -> recordPreloadFailure()
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Records cancellation so the guardrail is not evaluated for a preload that never
                // finished; the exception is rethrown to keep structured cancellation intact.
                cancelled = true
                throw e
            } catch (e: Exception) {
                logger.e("Preload load threw", e)
                recordPreloadFailure()
            } finally {
                // Only clear the guard if this job is still the registered one (a flush/cancel already
                // cleared it and must not lose a newer preload's guard).
                if (preloadJob.compareAndSet(coroutineContext[Job], null)) {
                    preloadInFlight.set(false)
                }
                if (!cancelled) {
                    evaluateGuardrail(config)
                }
            }
        }
        preloadJob.set(job)
        job.start()
    }

    private fun takeFillOfType(adType: AdType): FillEntry? {
        while (true) {
            // Retries on a lost compareAndSet so a concurrent swap is never mistaken for an empty
            // slot; a fill of another ad type stays parked.
            val current = fillEntry.get() ?: return null
            if (current.adType != adType) {
                logger.i(
                    "Parked fill is ${current.adType.name}, not ${adType.name}; leaving it parked " +
                        "(auction=${current.auctionId})"
                )
                return null
            }
            if (fillEntry.compareAndSet(current, null)) {
                return current
            }
        }
    }

    fun adoptUncommitted(adType: AdType): FillEntry? {
        val entry = takeFillOfType(adType) ?: return null
        fillExpiryJob.getAndSet(null)?.cancel()
        // Drops the id from the destroyed set because the adopted fill now belongs to the caller
        // and must not be blocked from being destroyed later.
        destroyedAuctionIds.remove(entry.auctionId)
        // Restore the rendering that was suspended on deposit.
        runCatching { entry.wrapper.resumeRendering() }
        // A successful commit resets the preload failure backoff.
        resetPreloadBackoff()
        if (entry.source == "preload") {
            preloadsCommitted.incrementAndGet()
            metricsTelemetryTracker.track(TelemetryMetric.PreloadCommitted)
        }
        metricsTelemetryTracker.track(
            TelemetryMetric.FillAdopted(
                auction = entry.auctionContext,
                auctionPayload = entry.auctionPayload,
                mediatorAttemptPayload = entry.mediatorAttemptPayload,
                bidPayload = entry.bidPayload,
            )
        )
        logger.i("Adopted uncommitted fill (auction=${entry.auctionId}, source=${entry.source})")
        return entry
    }

    fun beginPublisherLoad(): LoadToken = synchronized(capLock) { LoadToken(this).also { activeTokens.add(it) } }

    /**
     * Decrements the preload committed counter for a preload-sourced [entry].
     *
     * Idempotent per entry via [FillEntry.claimCommitDebit]; no-op for entries whose `source` is not
     * "preload".
     */
    fun debitPreloadCommit(entry: FillEntry) {
        if (entry.source != "preload") return
        // claimCommitDebit lets the counter drop only once per entry, even if several callers
        // retract the same commit.
        if (!entry.claimCommitDebit()) return
        preloadsCommitted.decrementAndGet()
    }

    fun depositUncommitted(entry: FillEntry): Boolean {
        // Cache kill-switch: an entry parks only when caching is enabled.
        if (!cacheEnabledProviderHolder.get().invoke()) return false
        if (entry.wrapper.isDestroyed) return false // a destroyed fill can't be re-shown
        // A preserved fill can park only if its wrapper can move to another owner.
        if (entry.source == "preserved" && !entry.wrapper.isTransferable) return false
        entry.heldSince = AppBackgroundLatch.mark()
        // Publishes the new entry before destroying the displaced one, so readers never see an
        // empty slot; the old expiry timer is cancelled before the new one is scheduled.
        val displaced = fillEntry.getAndSet(entry)
        fillExpiryJob.getAndSet(null)?.cancel()
        displaced?.let {
            logger.i("Displacing uncommitted fill (auction=${it.auctionId}) for new (auction=${entry.auctionId})")
            destroyFill(it, REASON_DISPLACED)
        }
        // Suspend rendering while parked; resumed on adoption.
        runCatching { entry.wrapper.suspendRendering() }
        scheduleExpiry(entry)
        metricsTelemetryTracker.track(
            TelemetryMetric.FillDeposited(
                auction = entry.auctionContext,
                auctionPayload = entry.auctionPayload,
                mediatorAttemptPayload = entry.mediatorAttemptPayload,
                bidPayload = entry.bidPayload,
                inFlight = entry is FillEntry.InFlight,
            )
        )
        logger.i("Deposited uncommitted fill (auction=${entry.auctionId}, inFlight=${entry is FillEntry.InFlight})")
        return true
    }

    fun flushUncommitted(reason: String) {
        cancelPreload()
        // Cancels the preload first so that a preload already running does not deposit right after
        // the flush.
        val entry = fillEntry.getAndSet(null) ?: return
        fillExpiryJob.getAndSet(null)?.cancel()
        destroyFill(entry, reason)
    }

    /** Removes [entry] only if still parked; returns whether this caller owned the removal. */
    fun flushUncommittedEntry(entry: FillEntry, reason: String): Boolean {
        // Succeeds only if this exact entry is still parked, so a stale reference cannot destroy a
        // newer deposit.
        if (!fillEntry.compareAndSet(entry, null)) return false
        fillExpiryJob.getAndSet(null)?.cancel()
        destroyFill(entry, reason)
        return true
    }

    fun flushUncommittedIfOriginatingActivity(activity: Activity) {
        val entry = fillEntry.get() ?: return
        val entryActivity = resolveActivity(entry.wrapper.viewContext)
        // Matches either the recorded originating activity or the activity unwrapped from the view
        // context, since the view context may be a ContextWrapper.
        if (entry.originatingActivity === activity || entryActivity === activity) {
            flushUncommitted(REASON_ACTIVITY)
        }
    }

    /** Number of publisher loads currently holding a token. */
    val activeLoadCount: Int get() = activeTokens.size

    /** Scope on which detached loads run. */
    val detachedLoadScope: CoroutineScope get() = scope

    /** Whether an uncommitted fill is currently parked. */
    val hasUncommittedFill: Boolean get() = fillEntry.get() != null

    /** Number of committed preloads for this unit. */
    val preloadCommittedCount: Int get() = preloadsCommitted.get()

    /** Number of preloads created for this unit. Read-only diagnostic access. */
    val preloadCreatedCount: Int get() = preloadsCreated.get()

    /** Number of preloads that expired uncommitted for this unit. Read-only diagnostic access. */
    val preloadExpiredUnusedCount: Int get() = preloadsExpiredUnused.get()

    /** Whether the commit-rate guardrail auto-disabled preloading for this unit. */
    val isPreloadAutoDisabled: Boolean get() = autoDisabled.get()

    /** Whether a preload is currently in flight for this unit. */
    val isPreloadInFlight: Boolean get() = preloadInFlight.get()

    /**
     * Called after an impression fires. Global and per-adunit preload
     * gates, the module cache flag, and adapter/in-flight/backoff guards are all enforced here.
     */
    fun onImpression(networkName: String, config: PreloadConfig) {
        if (!config.globalEnabled) {
            return
        }
        if (!config.adUnitEnabled) return
        if (!config.cacheEnabled) return
        if (config.hasPublisherTargeting()) return
        if (autoDisabled.get()) return
        // Fills from this network are never preloaded; the skip is counted so it shows up in the
        // metrics.
        if (networkName == ADAPTER_GOOGLE_WATERFALL) {
            metricsTelemetryTracker.track(TelemetryMetric.PreloadSkipped(REASON_ADAPTER_POOL_EXCLUSION))
            return
        }
        if (hasUncommittedFill) return
        // Claims the in-flight guard before the backoff check, so only one caller can get past
        // this point; every early return after it must release the guard.
        if (!preloadInFlight.compareAndSet(false, true)) return
        if (timeProvider.elapsedRealtime() < backoffUntilMs.get()) {
            preloadInFlight.set(false)
            return
        }
        startPreload(config)
    }

    /** Clears the failure backoff after a successful publisher load. */
    fun onPublisherLoadSuccess() {
        resetPreloadBackoff()
    }

    internal fun remove(token: LoadToken) {
        synchronized(capLock) { activeTokens.remove(token) }
    }

    fun setCacheEnabledProvider(provider: () -> Boolean) {
        cacheEnabledProviderHolder.set(provider)
    }

    /** Wires the preload loader for this unit. */
    fun setPreloadLoader(loader: PreloadLoader) {
        preloadLoader = loader
    }

    fun tryBeginPublisherLoad(maxConcurrentLoads: Int): LoadToken? {
        // Blank adunit ids bypass throttling.
        if (adUnitId.isBlank()) return beginPublisherLoad()
        // A non-positive cap means no limit: bypass throttling.
        if (maxConcurrentLoads <= 0) return beginPublisherLoad()
        return synchronized(capLock) {
            // Size check and add happen under one lock, so concurrent callers cannot both pass a
            // cap of, say, 2 while one slot is free.
            if (activeTokens.size >= maxConcurrentLoads) return@synchronized null
            LoadToken(this).also { activeTokens.add(it) }
        }
    }

    class LoadToken(private val owner: AdUnitCoordinator) {
        private val finished = AtomicBoolean(false)

        fun finish() {
            // Calling finish more than once removes the token only the first time.
            if (finished.compareAndSet(false, true)) {
                owner.remove(this)
            }
        }
    }

    companion object {
        // Destroy-reason attribution tags; `displaced` marks a replaced uncommitted entry.
        const val REASON_TTL = "ttl"
        const val REASON_ACTIVITY = "activity_destroyed"
        const val REASON_PRIVACY = "privacy_change"
        const val REASON_DISPLACED = "displaced"
        const val REASON_DEINIT = "deinitialize"
        const val REASON_MEMORY = "memory"
        const val REASON_AD_QUALITY_BLOCKED = "ad_quality_blocked"

        // Preloaded-fill reasons.
        const val REASON_PRELOAD_EXPIRED = "preload_expired"
        const val REASON_PRELOAD_DEPOSIT_FAILED = "preload_deposit_failed"

        // preloadSkipped reason for Google Waterfall pool-exclusion.
        const val REASON_ADAPTER_POOL_EXCLUSION = "adapter_pool_exclusion"

        // Network name under which Google Waterfall is reported.
        const val ADAPTER_GOOGLE_WATERFALL = "googleWaterfall"

        // Preload failure backoff policy + guardrail floor. The commit-rate floor comes from
        // [PreloadConfig.commitRateFloorPct] (<= 0 disables the guardrail); only the created-
        // preload floor is a compile-time constant.
        const val GUARDRAIL_CREATED_FLOOR = 5
        const val PRELOAD_BACKOFF_BASE_MS = 5_000L
        const val PRELOAD_BACKOFF_CAP_MS = 5 * 60_000L
        const val PRELOAD_BACKOFF_FACTOR = 2.0
    }
}
