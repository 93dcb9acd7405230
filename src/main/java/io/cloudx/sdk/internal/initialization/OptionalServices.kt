package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.ilrd.IlrdCarryState
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.nefta.CXNeftaService
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The optional services: ILRD, Nefta and Arbiter.
 *
 * ## CONCURRENCY CONTRACT
 *  - **Volatile fields.** [ilrdTracker], [neftaService] and [arbiterService] are `@Volatile`, so callers
 *    read them lock-free.
 *  - **Ordered reconcilers.** [reconcileMutex] serializes [install] and [reconcile].
 *  - **Lifecycle lock.** [lifecycleLock] guards every field swap against a concurrent [stop]. A service
 *    built after [stop] won the lock is never published; it is stopped/cancelled by the builder's caller.
 *
 * ## IDEMPOTENCE
 * [reconcile] rebuilds a service only when its own config fields changed:
 *  - ILRD: presence of `sdkAdRevenueEndpointUrl` or `accountName`;
 *  - Nefta: `neftaInitUrl` or `country`;
 *  - Arbiter: `arbiterEndpointUrl` or `arbiterTimeoutMs`.
 */
internal class OptionalServices(
    /** Factories for the three services. Returned `null` = "not configured". */
    private val builder: OptionalServiceBuilder,
) {

    companion object {
        /** A fresh, empty entry. */
        fun empty(): OptionalServices = OptionalServices(OptionalServiceBuilder.None)
    }

    /** The live ILRD service, or `null`. */
    @Volatile
    var ilrdTracker: IlrdTracker? = null
        private set

    /** The live Nefta service, or `null`. */
    @Volatile
    var neftaService: CXNeftaService? = null
        private set

    /** The live Arbiter service, or `null`. */
    @Volatile
    var arbiterService: ArbiterService? = null
        private set

    /** Serializes [install] and [reconcile]. */
    private val reconcileMutex = Mutex()

    /** Guards the service fields and [stopped] against a concurrent [stop]. */
    private val lifecycleLock = Any()

    /** Set once by [stop]; afterwards no replace publishes a new service. */
    private var stopped = false
    private fun replaceArbiter(config: Config) {
        // Drop the old instance before building the replacement.
        synchronized(lifecycleLock) {
            // After stop() nothing is built at all, so a late reconcile cannot revive a stopped
            // entry.
            if (stopped) return
            arbiterService = null
        }
        val newService = builder.arbiter(config)
        synchronized(lifecycleLock) {
            if (!stopped) arbiterService = newService
        }
    }

    /** Swap in a new/cleared ILRD tracker, handing the previous tracker's carried state to the
     * replacement. */
    private suspend fun replaceIlrd(config: Config) {
        val previousTracker: IlrdTracker?
        synchronized(lifecycleLock) {
            if (stopped) return
            previousTracker = ilrdTracker
            ilrdTracker = null
        }
        // The handoff and build run outside the lock so a slow build never blocks stop(); the
        // field stays null meanwhile, so readers briefly see no tracker.
        val previous: IlrdCarryState? = previousTracker?.handOff()
        val newTracker = builder.ilrd(config)
        // Carried state moves only when both sides exist; with no new tracker the handed-off state
        // is dropped.
        if (previous != null) newTracker?.adopt(previous)
        var adopted = true
        synchronized(lifecycleLock) {
            // Publish only if stop() has not run; otherwise the new tracker was never visible to
            // stop() and must be stopped below.
            if (stopped) adopted = false else ilrdTracker = newTracker
        }
        // A stop() that ran meanwhile never saw the new tracker, so stop it here.
        if (!adopted) newTracker?.stop()
    }

    /** Swap in a new/cleared Nefta service. The old one is cancelled first. A build that returns null
     * leaves the service null. */
    private suspend fun replaceNefta(config: Config) {
        var previous: CXNeftaService?
        synchronized(lifecycleLock) {
            if (stopped) return
            previous = neftaService
            neftaService = null
        }
        // The old service is cancelled before the new one is built, so two Nefta services never
        // run at once.
        previous?.cancel()
        val newService = builder.nefta(config)
        var assigned = true
        synchronized(lifecycleLock) {
            // Same check as the ILRD swap: a stop() that ran during the build never saw this
            // service.
            if (stopped) assigned = false else neftaService = newService
        }
        // A stop() that ran meanwhile never saw the new service, so cancel it here.
        if (!assigned) newService?.cancel()
    }

    /** (Re)build all three optional services from the given config. */
    suspend fun install(config: Config) {
        reconcileMutex.withLock {
            replaceIlrd(config)
            replaceNefta(config)
            replaceArbiter(config)
        }
    }

    /**
     * Reconcile the optional services against a new config. Each of the three
     * (ilrd / nefta / arbiter) is rebuilt only when its own fields changed.
     */
    suspend fun reconcile(previous: Config, current: Config) {
        reconcileMutex.withLock {
            // Only whether the endpoint is present matters here, so one URL changing to another
            // keeps the same tracker.
            val ilrdShapeChanged = (previous.sdkAdRevenueEndpointUrl == null) != (current.sdkAdRevenueEndpointUrl == null)
            val accountChanged = previous.accountName != current.accountName
            if (ilrdShapeChanged || accountChanged) replaceIlrd(current) // endpoint presence or account changed → rebuild
            val neftaChanged = previous.neftaInitUrl != current.neftaInitUrl || previous.country != current.country
            if (neftaChanged) replaceNefta(current)
            val arbiterChanged = previous.arbiterEndpointUrl != current.arbiterEndpointUrl || previous.arbiterTimeoutMs != current.arbiterTimeoutMs
            if (arbiterChanged) replaceArbiter(current)
        }
    }

    /** Stop all services and drop them from the entry. Idempotent. */
    fun stop() {
        val tracker: IlrdTracker?
        val nefta: CXNeftaService?
        synchronized(lifecycleLock) {
            if (stopped) return
            // Set under the lock so any replace that checks afterwards skips publishing; the
            // services are then stopped outside the lock.
            stopped = true
            tracker = ilrdTracker
            nefta = neftaService
            ilrdTracker = null
            neftaService = null
            // Arbiter has no stop or cancel call here; clearing the field is all the teardown it
            // gets.
            arbiterService = null
        }
        tracker?.stop()
        nefta?.cancel()
    }
}
