package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.testing.CXDebugConfig
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the live config. Every mutation funnels through [apply]; every
 * reader observes [snapshots].
 *
 * Ordering: a candidate supersedes the current snapshot only if its revision is newer
 * when both carry one. When either side has no revision the fetch time decides instead:
 * `fetchedAtElapsedRealtimeMs` strictly newer. Anything that can't prove newness is
 * dropped.
 *
 * Threading: [apply] and [applyCandidate] serialise on an internal [Mutex] and
 * publish with a plain `MutableStateFlow.value =`; [current]/[snapshots] never take
 * the lock, and [inSessionConfigApplyEnabled] is lock-free.
 */
internal class ConfigStore(
    initialConfig: Config,
    initialRevision: ConfigRevision? = initialConfig.configRevision,
    private val telemetry: ConfigApplyTelemetry = ConfigApplyTelemetry.None,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val localApplyFlag: () -> Boolean = ::localInSessionConfigApplyFlag,
) {
    private val logger: CloudXLogger = CXLogger.forComponent("ConfigStore")

    private val mutex = Mutex()

    /**
     * Holds values only for networks outside the initial config; it is read and written only under
     * the mutex.
     */
    private val firstSeenInitData = mutableMapOf<AdNetwork, Bundle>()

    val initial: ConfigSnapshot = ConfigSnapshot(
        generation = 1,
        revision = initialRevision?.takeIf { !it.isZero },
        fetchedAtMs = timeProvider.currentTime(),
        config = initialConfig,
        source = ApplySource.Init,
        fetchedAtElapsedRealtimeMs = timeProvider.elapsedRealtime(),
    )

    /**
     * Seeded with generation 1, so every applied snapshot has a generation of at least 2.
     */
    private val _snapshots = MutableStateFlow(initial)

    /** Live stream of applied snapshots. */
    val snapshots: StateFlow<ConfigSnapshot> = _snapshots.asStateFlow()

    /** The most recent applied snapshot. */
    val current: ConfigSnapshot get() = _snapshots.value

    /** Server-side in-session apply switch, seeded from the initial config and
     *  cleared when a later non-init config explicitly turns it off. */
    @Volatile
    private var serverApplySwitch = initial.config.inSessionConfigApplyEnabled == true

    /** Lock-free: the server switch OR'd with the local flag. */
    val inSessionConfigApplyEnabled: Boolean
        get() = serverApplySwitch || localApplyFlag()

    // True once the initial config enabled in-session apply and it has since been switched off.
    private val applyStopped: Boolean
        get() = initial.config.inSessionConfigApplyEnabled == true &&
            !inSessionConfigApplyEnabled

    /**
     * Applied snapshots waiting to be reported, oldest first, each held until
     * [reportAppliedThrough] reports its generation.
     */
    private val pendingApplied = ArrayDeque<PendingApplied>()

    private class PendingApplied(
        val source: ApplySource,
        val result: ApplyResult.Applied,
        val snapshot: ConfigSnapshot,
    )

    /** Outcome of [order]: the candidate is newer, equal, or older than current. */
    private sealed class Order {
        object Newer : Order()
        object Same : Order()
        class Older(val reason: String) : Order()
    }

    private fun order(current: ConfigSnapshot, revision: ConfigRevision?, candidateFetchedAtElapsedRealtimeMs: Long): Order {
        // A zero revision is treated as no revision, so a candidate with a zero revision falls
        // back to fetch-time ordering.
        val cand = revision?.takeUnless { it.isZero }
        val curr = current.revision?.takeUnless { it.isZero }
        return if (curr != null && cand != null) {
            // Revisions from different algorithms compare by plain version; otherwise
            // the revision's own isBehind check decides what is newer.
            when {
                // Revisions from different algorithms cannot use isBehind, so only the version
                // numbers are compared; equal versions count as Same and the candidate is dropped
                // as a NoOp.
                curr.algorithm != null && cand.algorithm != null && curr.algorithm != cand.algorithm ->
                    when {
                        cand.version > curr.version -> Order.Newer
                        cand.version < curr.version -> Order.Older(REASON_OLDER_VERSION)
                        else -> Order.Same
                    }
                // Within one algorithm isBehind decides Newer; a candidate with a lower version is
                // Older, and anything else, including a higher version that isBehind does not
                // accept, counts as Same.
                curr.isBehind(cand) -> Order.Newer
                cand.version < curr.version -> Order.Older(REASON_OLDER_VERSION)
                else -> Order.Same
            }
        } else {
            // One side lacks a revision: the fetch time decides.
            if (candidateFetchedAtElapsedRealtimeMs > current.fetchedAtElapsedRealtimeMs) Order.Newer
            else Order.Older(REASON_OLDER_FETCH)
        }
    }

    /**
     * Applies [candidate] if it supersedes the current snapshot, otherwise drops it with
     * an inspectable [ApplyResult].
     *
     * @param revision the candidate's revision (null if the source carried none).
     * @param source where the candidate came from.
     * @param fetchedAtElapsedRealtimeMs when the candidate was fetched (the fallback
     *   staleness key when no revision is present). Defaults to now.
     */
    suspend fun apply(
        candidate: Config,
        revision: ConfigRevision?,
        source: ApplySource,
        fetchedAtMs: Long = timeProvider.currentTime(),
        fetchedAtElapsedRealtimeMs: Long = timeProvider.elapsedRealtime(),
    ): ApplyResult {
        // Compute the result under the lock; logging and telemetry happen after it is released.
        val (result, winner) = mutex.withLock {
            val current = _snapshots.value

            // Once in-session apply has been stopped, only Init may still apply.
            if (source != ApplySource.Init && applyStopped) {
                // The rejection keeps the current snapshot as the winner, so logs and telemetry
                // report the generation that stays live.
                return@withLock ApplyResult.Rejected(REASON_APPLY_STOPPED) to current
            }

            // A candidate without its own switch keeps the current one.
            val patched = if (candidate.inSessionConfigApplyEnabled != null) candidate
            else candidate.copy(
                inSessionConfigApplyEnabled = current.config.inSessionConfigApplyEnabled,
            )
            // Built lazily so the field diff is computed only when the hot-field check or an
            // Applied result needs it; NONE is enough because it is read only inside the lock.
            val diffLazy = lazy(LazyThreadSafetyMode.NONE) {
                ConfigFieldPolicy.diff(current.config, patched)
            }

            val baseOrder = order(current, revision, fetchedAtElapsedRealtimeMs)

            // A background refresh whose revision is the same but which was fetched later
            // and changes hot fields still applies, unless the current snapshot came from
            // an auction envelope.
            val order = if (
                baseOrder == Order.Same &&
                source == ApplySource.BackgroundRefresh &&
                current.source != ApplySource.AuctionEnvelope &&
                fetchedAtElapsedRealtimeMs > current.fetchedAtElapsedRealtimeMs &&
                diffLazy.value.hotChanged.isNotEmpty()
            ) Order.Newer else baseOrder

            when (order) {
                Order.Same -> ApplyResult.NoOp to current
                is Order.Older -> ApplyResult.Rejected(order.reason) to current
                Order.Newer -> {
                    // Remember the init data of networks missing from the initial config
                    // the first time they appear.
                    for ((name, winnerNetwork) in patched.bidders) {
                        // Only networks absent from the initial config are recorded; the first
                        // non-null init data seen is kept, and a null entry can still be replaced
                        // later.
                        if (name !in initial.config.bidders) {
                            if (firstSeenInitData[name] == null) {
                                firstSeenInitData[name] = winnerNetwork.initData
                            }
                        }
                    }

                    // The snapshot stores the revision after zero is normalised to null, which
                    // matches how the initial snapshot stores its revision.
                    val electedRevision = revision?.takeUnless { it.isZero }
                    // Cold fields are pinned against the initial config and first-seen init data.
                    val effective = ConfigFieldPolicy.pinCold(initial.config, patched, firstSeenInitData)
                    val snapshot = ConfigSnapshot(
                        generation = current.generation + 1,
                        revision = electedRevision,
                        fetchedAtMs = fetchedAtMs,
                        config = effective,
                        source = source,
                        fetchedAtElapsedRealtimeMs = fetchedAtElapsedRealtimeMs,
                    )

                    val applied = ApplyResult.Applied(diffLazy.value)
                    // Enqueue under the same lock that publishes.
                    if (source != ApplySource.Init && inSessionConfigApplyEnabled) {
                        // The queue has its own lock because reportAppliedThrough and
                        // discardPendingApplied use it without taking the mutex.
                        synchronized(pendingApplied) {
                            pendingApplied.addLast(PendingApplied(source, applied, snapshot))
                        }
                    }

                    // An explicit `false` from a non-init config turns the server switch off.
                    if (source != ApplySource.Init &&
                        candidate.inSessionConfigApplyEnabled == false
                    ) serverApplySwitch = false
                    // Publishing happens after the queue entry is added, so a collector that sees
                    // this generation and calls reportAppliedThrough finds the entry already
                    // waiting.
                    _snapshots.value = snapshot
                    applied to snapshot
                }
            }
        }
        // Logging and telemetry run after the lock is released, so a slow telemetry sink cannot
        // hold up other apply calls.
        logger.i("apply(source=${source.wireName}) -> ${result.wireName} (generation=${winner.generation}, revision=${winner.revision})")
        // Non-init Applied outcomes are reported later through reportAppliedThrough.
        if (result !is ApplyResult.Applied || source == ApplySource.Init) {
            // Non-init Applied results skip this call; they are reported through
            // reportAppliedThrough, so each one is reported only once.
            if (inSessionConfigApplyEnabled) telemetry.onApplyResult(source, result, winner)
        }
        return result
    }

    /**
     * Structural well-formedness gate. Returns the rejection reason, or null if the
     * candidate is structurally acceptable.
     */
    private fun structuralRejectCause(candidate: Config): String? = when {
        // Checks run in this order, so a config that breaks several rules is rejected only with
        // the first cause.
        candidate.bidders.isEmpty() -> CAUSE_NO_BIDDERS
        candidate.auctionEndpointUrl.isBlank() -> CAUSE_NO_AUCTION_ENDPOINT
        candidate.adUnits.isEmpty() -> CAUSE_NO_AD_UNITS
        else -> null
    }

    /**
     * Gates [candidate] through the structural well-formedness check
     * ([structuralRejectCause]) and then the ordering rule of [apply], logging a
     * structural rejection.
     */
    suspend fun applyCandidate(
        candidate: Config,
        revision: ConfigRevision?,
        source: ApplySource,
        fetchedAtMs: Long = timeProvider.currentTime(),
        fetchedAtElapsedRealtimeMs: Long = timeProvider.elapsedRealtime(),
    ): ApplyResult {
        // Init candidates skip the structural check.
        val malformedCause = if (source == ApplySource.Init) null else structuralRejectCause(candidate)
        // A structural rejection returns before apply, so the mutex is never taken and the stop
        // switch is not checked.
        if (malformedCause != null) {
            logger.w("Config from ${source.wireName} rejected ($malformedCause); keeping the current config")
            if (inSessionConfigApplyEnabled) telemetry.onCandidateRejected(source, malformedCause)
            return ApplyResult.Rejected(malformedCause)
        }
        return apply(candidate, revision, source, fetchedAtMs, fetchedAtElapsedRealtimeMs)
    }

    /** Drops every pending applied snapshot without reporting it. */
    fun discardPendingApplied() {
        // Dropped entries are never reported, even if a later reportAppliedThrough covers their
        // generation.
        synchronized(pendingApplied) { pendingApplied.clear() }
    }

    /**
     * Reports every pending snapshot whose generation is at most [generation], oldest
     * first; later entries wait. Entries are removed as they are reported.
     */
    fun reportAppliedThrough(generation: Int) {
        val toFlush = mutableListOf<PendingApplied>()
        synchronized(pendingApplied) {
            while (true) {
                val head = pendingApplied.firstOrNull() ?: break
                // Generations only grow, one per applied snapshot, so the queue is ordered, and
                // stopping at the first newer head keeps later entries waiting. For example, with
                // pending generations 2, 3 and 5, reportAppliedThrough(3) reports 2 and 3 and
                // leaves 5.
                if (head.snapshot.generation > generation) break
                toFlush.add(pendingApplied.removeFirst())
            }
        }
        // Reported outside the queue lock.
        for (entry in toFlush) {
            // Telemetry runs after the queue lock is released, so a telemetry callback cannot
            // block apply calls that are adding entries.
            telemetry.onApplyResult(entry.source, entry.result, entry.snapshot)
        }
    }

    companion object {
        const val REASON_OLDER_FETCH = "older_fetch"
        const val REASON_OLDER_VERSION = "older_version"
        const val REASON_APPLY_STOPPED = "apply_stopped"
        const val CAUSE_NO_BIDDERS = "no_bidders"
        const val CAUSE_NO_AUCTION_ENDPOINT = "no_auction_endpoint"
        const val CAUSE_NO_AD_UNITS = "no_ad_units"
    }
}

/** The on-device switch for applying fetched configs within the session. */
internal fun localInSessionConfigApplyFlag(): Boolean = CXDebugConfig.inSessionConfigApplyEnabled
