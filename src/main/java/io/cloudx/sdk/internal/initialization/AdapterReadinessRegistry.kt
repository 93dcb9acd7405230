package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Single source of truth for adapter lifecycle outcomes. Lifecycle is a one-way machine
 * (`NotStarted → Initializing → Ready | Failed`) — each adapter network has its own terminal
 * state, set once via [markReady] / [markFailed]. Repeat concludes are no-ops via
 * `putIfAbsent` on the underlying state map.
 *
 * The contract is two reads:
 *
 *  - [statusOf] / [isReady] / [isFailed] / [isStarted] — synchronous reads backed by
 *    [ConcurrentHashMap] lookups; safe to call from any thread.
 *  - [revision] — `kotlinx.coroutines.flow.StateFlow<Int>` that bumps on every [markStarted]
 *    and on every first [markReady] / [markFailed]. Collectors recompute whatever derived view
 *    they care about from the synchronous reads when the revision changes.
 *
 * Two listener callbacks fire alongside each transition:
 *
 *  - [setOnReadyListener] — fired after a first [markReady].
 *  - the constructor's `onFailed` — fired after a first [markFailed].
 *
 * Listener failures are logged and swallowed. The state map uses the lock-free
 * [ConcurrentHashMap.putIfAbsent] primitive and the revision is bumped via
 * `MutableStateFlow.update` (compare-and-set loop).
 */
internal class AdapterReadinessRegistry(
    private val onFailed: (AdNetwork) -> Unit = {},
) {
    private val logger: CloudXLogger = CXLogger.forComponent("AdapterReadinessRegistry")

    // Volatile so a listener set on one thread is seen by conclude running on another.
    @Volatile
    private var onReady: ((AdNetwork) -> Unit)? = null

    private val states = ConcurrentHashMap<AdNetwork, Readiness>()
    // Kept apart from states so that a concluded network still counts as started, and so that
    // statusOf can report Initializing only while states has no entry.
    private val started = Collections.newSetFromMap(ConcurrentHashMap<AdNetwork, Boolean>())

    /**
     * Per-partner [CompletableDeferred] latches used by [awaitInitConcluded] to suspend on a
     * single partner's init terminal without polling. Created lazily on first access (via
     * [latchFor]) and completed by [conclude] when that partner reaches a terminal state.
     */
    private val latches = ConcurrentHashMap<AdNetwork, CompletableDeferred<Unit>>()

    // Monotonic counter incremented on every start and every first conclusion. Subscribers
    // observe this to know "something changed" and then re-read the synchronous accessors.
    private val _revision = MutableStateFlow(0)
    val revision = _revision.asStateFlow()

    // A network that concludes without markStarted still reports Ready or Failed, because states
    // is checked first.
    fun statusOf(network: AdNetwork): AdapterInitStatus = when (states[network]) {
        Readiness.Ready -> AdapterInitStatus.Ready
        Readiness.Failed -> AdapterInitStatus.Failed
        null -> if (isStarted(network)) AdapterInitStatus.Initializing else AdapterInitStatus.NotStarted
    }

    fun isReady(network: AdNetwork): Boolean = states[network] == Readiness.Ready
    fun isFailed(network: AdNetwork): Boolean = states[network] == Readiness.Failed
    fun isStarted(network: AdNetwork): Boolean = network in started

    /**
     * Records a partner as started. Idempotent — adding the same network twice collapses to a
     * single entry. Bumps [revision].
     */
    fun markStarted(network: AdNetwork) {
        // The revision is bumped even when the network was already in the set, so a repeat
        // markStarted still wakes collectors.
        started += network
        _revision.update { it + 1 }
    }

    fun markReady(network: AdNetwork) {
        conclude(network, Readiness.Ready)
    }

    fun markFailed(network: AdNetwork) {
        conclude(network, Readiness.Failed)
    }

    /**
     * Suspends until the given [network] reaches a terminal init state (`Ready` or
     * `Failed`). Returns immediately when:
     *  - The partner has already concluded.
     *  - The partner is not in [isStarted] — no init was ever kicked off, so there is
     *    nothing to wait on.
     *
     * Otherwise it suspends on the per-partner [CompletableDeferred] that [conclude]
     * completes on first conclusion.
     */
    suspend fun awaitInitConcluded(network: AdNetwork) {
        // Checked before isStarted so that a partner concluded without markStarted returns at once
        // instead of being counted as not started.
        if (states[network] != null) return
        if (!isStarted(network)) return
        // If conclude runs between the checks above and this call, the latch is already complete,
        // so await returns at once instead of hanging.
        latchFor(network).await()
    }

    /**
     * Partners that were started but have not concluded yet.
     */
    fun inProgress(): Set<AdNetwork> {
        // A snapshot copy; a partner that concludes during the filter may or may not appear.
        return started.filter { states[it] == null }.toSet()
    }

    fun setOnReadyListener(listener: (AdNetwork) -> Unit) {
        onReady = listener
    }

    // Only the first conclusion per network has an effect. `putIfAbsent` claims the slot,
    // then we complete the per-partner latch so any suspended [awaitInitConcluded] caller
    // wakes on either the Ready or Failed branch, fire the matching listener, and bump the
    // revision. Repeat concludes are no-ops.
    private fun conclude(network: AdNetwork, state: Readiness) {
        // putIfAbsent is atomic, so only one of two racing concluders gets past this point; the
        // loser's state is discarded even when it differs.
        if (states.putIfAbsent(network, state) != null) {
            return
        }
        // The latch is completed before the listeners run, so waiters are not held up by a slow or
        // throwing listener.
        latchFor(network).complete(Unit)
        if (state == Readiness.Ready) {
            notifyReady(network)
        } else {
            // Throwable is caught so that a listener failure cannot skip the revision bump below.
            try {
                onFailed.invoke(network)
            } catch (t: Throwable) {
                logger.e("Failed listener failed for $network", t)
            }
        }
        // Bumped last, so collectors that re-read on a revision change already see the stored
        // state.
        _revision.update { it + 1 }
    }

    private fun notifyReady(network: AdNetwork) {
        try {
            // A listener set after a partner concluded is never called for that partner.
            onReady?.invoke(network)
        } catch (t: Throwable) {
            logger.e("Ready listener failed for $network", t)
        }
    }

    // Returns or creates the shared latch for [network]. Concurrent first-reader / first-
    // concluder contention resolves via [ConcurrentHashMap.putIfAbsent]: the loser allocates
    // a throwaway deferred on that single call, and every subsequent caller reads the
    // winner's instance.
    private fun latchFor(network: AdNetwork): CompletableDeferred<Unit> {
        val existing = latches[network]
        if (existing != null) return existing
        val created = CompletableDeferred<Unit>()
        // putIfAbsent returns the winner's deferred, so every caller ends up sharing the same
        // instance.
        return latches.putIfAbsent(network, created) ?: created
    }

    private enum class Readiness { Ready, Failed }
}
