package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

internal class BidTokenCollectionCoalescer(
    private val collectOne: suspend (
        network: AdNetwork,
        adFormat: CloudXAdFormat,
        adUnitId: String,
    ) -> CXResult<Bundle>,
    private val scope: CoroutineScope,
    private val onCollected: (
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        bidTokenBundle: Bundle,
    ) -> Unit = { _, _, _, _ -> },
    // Bounded collections cap the concurrent SDK calls at this many.
    private val launchParallelism: Int = 4,
) {
    // Background launches (Origin.BACKGROUND) coalesce on the in-flight map under this key;
    // auction-path collections (Origin.AUCTION) claim a matching launch but never publish
    // entries of their own.
    private data class Key(val network: AdNetwork, val adUnitId: String?, val adFormat: String?)

    private enum class Origin { BACKGROUND, AUCTION }

    // Claims are mutated from multiple coroutines, so guard with a private monitor
    // (coroutines can resume on different threads — @Volatile alone isn't atomic).
    private class InFlight(
        val origin: Origin,
        val deferred: CompletableDeferred<CXResult<Bundle>>,
    ) {
        var claimed: Boolean = false
    }

    private val logger = CXLogger.forComponent("BidTokenCollectionCoalescer")
    private val inFlight = ConcurrentHashMap<Key, InFlight>()
    private val inFlightLock = Any()
    private val launchPermits = Semaphore(launchParallelism)

    /**
     * Await [deferred] bounded by [timeoutMs]. On timeout the claim on [flight] is released and a
     * timeout failure is returned now — the underlying request keeps running, and a background
     * launch stores its token when it lands.
     */
    private suspend fun awaitBounded(
        network: AdNetwork,
        deferred: Deferred<CXResult<Bundle>>,
        timeoutMs: Long,
        flight: InFlight? = null,
    ): CXResult<Bundle> {
        // Waiting is bounded here as well as in the launch, because a claimed background launch
        // has no timeout of its own.
        val result = withTimeoutOrNull(timeoutMs) { deferred.await() }
        if (result == null) {
            // Only a claimed background launch is passed as flight; an auction launch has nothing
            // to release and is never stored.
            flight?.let(::releaseClaim)
            return CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT.toFailure(
                "Bid token collection for $network exceeded ${timeoutMs}ms"
            )
        }
        return result
    }

    // Takes over a matching background launch: marks it claimed so its token is not stored,
    // and removes it from the in-flight table. Caller holds inFlightLock.
    private fun claimLocked(
        network: AdNetwork,
        adFormat: CloudXAdFormat,
        adUnitId: String,
    ): InFlight? {
        val key = keyFor(network, adFormat, adUnitId)

        val entry = inFlight[key] ?: return null
        // Claimed is set while inFlightLock is held, so the launch reads it in the same critical
        // section it uses to remove the entry and sees one consistent state.
        entry.claimed = true
        // Removed so a later collect for the same key starts its own work instead of claiming one
        // already taken; a later background launch then fires a new collection.
        inFlight.remove(key, entry)
        logger.i("Claiming in-flight bid token collection for $network/$adFormat/$adUnitId")
        return entry
    }

    private fun keyFor(
        network: AdNetwork,
        adFormat: CloudXAdFormat,
        adUnitId: String,
    ): Key {
        // Placement-scoped networks key by ad unit; the format is part of the key only
        // where the network's tokens depend on it.
        val scope = network.bidTokenScope()
        return Key(
            network = network,
            adUnitId = adUnitId.takeIf { scope.isPlacementScoped },
            adFormat = adFormat.name.takeIf { network.bidTokenKeyIncludesFormat() },
        )
    }

    /** Hand the claim back so the launch stores its token when it completes. */
    private fun releaseClaim(flight: InFlight) {
        synchronized(inFlightLock) { flight.claimed = false }
    }

    private fun start(
        network: AdNetwork,
        adFormat: CloudXAdFormat,
        adUnitId: String,
        origin: Origin,
        bounded: Boolean,
        timeoutMs: Long?,
    ): Deferred<CXResult<Bundle>> = synchronized(inFlightLock) {
        startLocked(network, adFormat, adUnitId, origin, bounded, timeoutMs)
    }

    private fun startLocked(
        network: AdNetwork,
        adFormat: CloudXAdFormat,
        adUnitId: String,
        origin: Origin,
        bounded: Boolean,
        timeoutMs: Long?,
    ): Deferred<CXResult<Bundle>> {
        val key = keyFor(network, adFormat, adUnitId)

        // Registered before the collector even launches. putIfAbsent is the atomic gate:
        // exactly one background launch can own a key.
        val fresh = CompletableDeferred<CXResult<Bundle>>()
        val entry = InFlight(origin, fresh)
        // Auction launches stay out of the table, so background launches can neither join nor
        // claim them.
        val listed = origin == Origin.BACKGROUND
        if (listed) {
            // A joiner gets the first launch's deferred, so its bounded flag is ignored for this
            // collection.
            val alreadyInFlight = inFlight.putIfAbsent(key, entry)

            if (alreadyInFlight != null) {
                logger.i("Joining in-flight bid token collection for $network/$adFormat/$adUnitId")
                return alreadyInFlight.deferred
            }
        }

        val job = scope.launch {
            val result = try {
                // Bounded launches queue on the permit cap; unbounded ones call the adapter
                // immediately.
                val ask: suspend () -> CXResult<Bundle> = {
                    if (bounded) launchPermits.withPermit { collectOne(network, adFormat, adUnitId) }
                    else collectOne(network, adFormat, adUnitId)
                }

                // With a timeout (auction lane) the launcher's budget bounds the work. Adapter
                // failures are kept aside and rethrown outside the timeout.
                var threw: Throwable? = null
                val guarded: suspend () -> CXResult<Bundle>? = {
                    try {
                        ask()
                    } catch (t: Throwable) {
                        // Cancellation must propagate so withTimeoutOrNull can end the block and
                        // scope cancellation can stop the launch; swallowing it would make a
                        // timeout look like an adapter failure.
                        if (t is CancellationException) throw t
                        threw = t
                        null
                    }
                }
                // A null from withTimeoutOrNull means the budget ran out, since guarded turns
                // adapter failures into null only after recording them in threw, which is checked
                // first.
                val collected = if (timeoutMs != null) withTimeoutOrNull(timeoutMs) { guarded() } else guarded()
                // Rethrown outside withTimeoutOrNull so an adapter exception is reported as an
                // internal error, not mistaken for a timeout.
                threw?.let { throw it }
                collected ?: CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT.toFailure(
                    "Bid token collection for $network did not answer within ${timeoutMs}ms"
                )
            } catch (error: Throwable) {
                logger.e("Bid token collection did not complete for $network", error)
                // The entry is removed before fresh completes, so no new caller can join a
                // deferred that has already failed.
                if (listed) inFlight.remove(key, entry)
                fresh.complete(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure(
                        "Bid token collection did not complete for $network: ${error.message}",
                        error
                    )
                )
                // Rethrow cancellation so the launch completes as cancelled.
                if (error is CancellationException) throw error
                return@launch
            }
            // Close the gate and read the claim in one critical section, so a concurrent
            // claimLocked or releaseClaim is seen consistently. Auction-path entries are
            // never published.
            val unclaimed = synchronized(inFlightLock) {
                // remove(key, entry) only drops this launch's own entry, so a newer launch
                // registered under the same key is never removed.
                if (listed) inFlight.remove(key, entry)
                !entry.claimed
            }
            val token = result.successOrNull() as Bundle?
            // Only a non-empty token from an unclaimed background launch is stored.
            val storingFailure = if (token != null && !token.isEmpty && origin == Origin.BACKGROUND && unclaimed) {
                try {
                    onCollected(network, adUnitId, adFormat, token)
                    null
                } catch (error: Throwable) {
                    logger.e("Storing collected bid token failed for $network", error)
                    error
                }
            } else {
                null
            }

            // Completed after onCollected, so joiners see the result only once storage has been
            // attempted, even when storing threw.
            fresh.complete(result)
            // Rethrow only after completing so coalesced joiners are never left waiting.
            if (storingFailure is CancellationException) throw storingFailure
        }
        // Only the first complete call takes effect, so this fallback is harmless when the launch
        // body already completed fresh.
        job.invokeOnCompletion { cause ->
            // invokeOnCompletion runs on completion, cancellation, OR if the scope was already
            // cancelled (in which case the launch body never runs and `fresh`/`entry` are
            // never completed/released) — the last case would strand joiners awaiting forever.
            if (!fresh.isCompleted) {
                // Conditional removal, so this can never delete a newer launch's entry.
                if (listed) inFlight.remove(key, entry)
                fresh.complete(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure(
                        "Bid token collection scope inactive for $network"
                    )
                )
            }
        }

        return fresh
    }

    // Cancelling the scope cancels every launch; the completion handler then fails any deferred
    // that is still pending.
    fun cancel() {
        scope.cancel()
    }

    /**
     * Claim a matching in-flight background collection if one exists; else start an auction
     * collection bounded by [timeoutMs]. Waiting is bounded by [timeoutMs] either way; on timeout
     * a claimed launch keeps running and stores its token when it lands.
     */
    suspend fun collect(
        network: AdNetwork,
        adFormat: CloudXAdFormat,
        adUnitId: String,
        timeoutMs: Long,
    ): CXResult<Bundle> {
        val flight: InFlight?
        val deferred: Deferred<CXResult<Bundle>>
        synchronized(inFlightLock) {
            flight = claimLocked(network, adFormat, adUnitId)
            // Claim and start happen under one lock, so a background launch cannot register
            // between the lookup and the start.
            deferred = flight?.deferred ?: startLocked(network, adFormat, adUnitId, Origin.AUCTION, bounded = false, timeoutMs = timeoutMs)
        }
        return awaitBounded(network, deferred, timeoutMs, flight)
    }

    /**
     * Start a background collection (fire-and-forget). If one is already in flight for the
     * same key, joins it instead of firing a duplicate.
     */
    fun launch(
        network: AdNetwork,
        adFormat: CloudXAdFormat,
        adUnitId: String,
        origin: LaunchOrigin,
        bounded: Boolean = true,
    ) {
        // The origin argument is not used; every call here is a background launch that may
        // coalesce and store its token.
        start(network, adFormat, adUnitId, Origin.BACKGROUND, bounded, timeoutMs = null)
    }
}
