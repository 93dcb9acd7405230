package io.cloudx.sdk.internal.bid

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.config.TokenStrategy
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.initialization.BidderSettings
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.time.TimeSource
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Provides additional bid request parameters from network adapters that implement [CloudXAdapterBidRequestExtrasProvider].
 * This acts as a central aggregator for adapter-specific input parameters.
 */
internal class AdapterBidRequestExtrasCollector(
    private val context: Context,
    private val providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
    private val readiness: AdapterReadinessRegistry,
    private val bidderInitData: Map<AdNetwork, Bundle>,
    private val timeoutsMs: Map<AdNetwork, Long?> = emptyMap(),
    private val metricsTelemetryTracker: MetricsTelemetryTracker? = null,
    private val adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance,
    /**
     * Prewarmed bid-token store. `null` makes [collect] always collect fresh; a non-null
     * store makes it take tokens by slot first and collect only the misses.
     */
    private val store: BidTokenStore? = null,
    /**
     * Joins concurrent fresh fetches of one slot; when present, [collectLive] fetches through it.
     */
    private val coalescer: BidTokenCollectionCoalescer? = null,
    /**
     * Notified of the slots a collection emptied when that collection then throws,
     * so those slots still get refilled.
     */
    private val abandonedTakeRefiller: BidTokenRefiller? = null,
    /** Per-network token strategy, used when no [BidderSettings] is in context. */
    private val strategyFor: (AdNetwork) -> TokenStrategy = { TokenStrategy.AFTER_INIT },
    /** Per-network extras timeout, used when no [BidderSettings] is in context. */
    private val extrasTimeoutMsFor: (AdNetwork) -> Long = { Long.MAX_VALUE },
    /** Per-network batch ceiling, used when no [BidderSettings] is in context. */
    private val batchTimeoutMsFor: (AdNetwork) -> Long =
        { Long.MAX_VALUE },
    /** Target of the session token for format- and SDK-scoped networks; placement-scoped never targets here. */
    private val sessionTokenTarget: (AdNetwork) -> Pair<String, CloudXAdFormat>? = { null },
    /**
     * Whether a network is configured for this request, used when no [BidderSettings] is in context.
     */
    private val isConfigured: (AdNetwork) -> Boolean = { true },
) {

    private val logger = CXLogger.forComponent("AdapterBidRequestExtrasCollector")

    data class CollectedExtras(
        val extras: Map<AdNetwork, Bundle>,
        val emptiedSlots: Set<BidTokenRefillTarget>,
    )

    /**
     * Bridges the callback-based [CloudXAdapterBidRequestExtrasProvider] into coroutines.
     * Respects thread requirements: [CloudXAdapterThreadRequirement.MAIN] runs the call on the main
     * thread, [CloudXAdapterThreadRequirement.BACKGROUND] on the IO context.
     *
     * Providers may deliver results via [CloudXAdapterBidExtrasListener.onExtrasProvided]
     * with a String map or with a Bundle. This method normalizes both variants to [CXResult].
     */
    private suspend fun awaitBidRequestExtras(
        provider: CloudXAdapterBidRequestExtrasProvider,
        context: Context,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        serverExtras: Bundle,
        network: AdNetwork,
    ): CXResult<Bundle> {
        val providerCall = suspend {
            // The listener may be called more than once or after cancellation; each callback
            // checks isActive so only the first result resumes the continuation.
            suspendCancellableCoroutine { continuation: CancellableContinuation<CXResult<Bundle>> ->
                val extrasListener = object : CloudXAdapterBidExtrasListener {
                    override fun onExtrasProvided(extras: Map<String, String>) {
                        if (continuation.isActive) {
                            continuation.resume(extras.toBundle().toSuccess())
                        }
                    }

                    override fun onExtrasProvisionFailed(error: CloudXError) {
                        if (continuation.isActive) {
                            continuation.resume(error.toFailure())
                        }
                    }

                    override fun onExtrasProvided(extras: Bundle) {
                        if (continuation.isActive) {
                            continuation.resume(extras.toSuccess())
                        }
                    }
                }

                val params = AdapterParamsFactory.createBidExtrasParams(
                    context = context,
                    adUnitId = adUnitId,
                    adFormat = adFormat,
                    serverExtras = serverExtras,
                    listener = extrasListener,
                    component = "${network}BidRequestExtrasProvider"
                )

                try {
                    provider.provideExtras(params)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: LinkageError) {
                    if (continuation.isActive) {
                        continuation.resume(e.toCloudXError().toFailure())
                    }
                } catch (e: Exception) {
                    if (continuation.isActive) {
                        continuation.resume(e.toCloudXError().toFailure())
                    }
                }
            }
        }

        // Dispatch according to the adapter's thread requirement
        return when (provider.extrasThreadRequirement) {
            CloudXAdapterThreadRequirement.MAIN -> withMainContext { providerCall() }
            CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { providerCall() }
            else -> providerCall()
        }
    }

    /** Collection from every eligible adapter over one shared batch window. */
    private suspend fun collectBidRequestExtras(
        eligibleProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        settings: BidderSettings?,
    ): CollectedExtras = coroutineScope {
        // Filled by takeFromStore as a side effect, so slots emptied before a failure are still
        // known in the catch block.
        val emptiedSlots = mutableSetOf<BidTokenRefillTarget>()
        // Slot takes empty their pool at collect time: a collection that throws would
        // otherwise leave those slots empty, so hand them to the refiller before rethrowing.
        try {
            collectWithTakenSlots(eligibleProviders, adUnitId, adFormat, emptiedSlots, settings)
        } catch (throwable: Throwable) {
            if (emptiedSlots.isNotEmpty()) {
                // A copy is passed because emptiedSlots stays mutable; the refiller runs only when
                // a store take actually emptied a slot, then the original throwable (including
                // cancellation) is rethrown unchanged.
                abandonedTakeRefiller?.onBidRequestSent(emptiedSlots.toSet())
            }
            throw throwable
        }
    }

    private suspend fun collectWithTakenSlots(
        eligibleProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        emptiedSlots: MutableSet<BidTokenRefillTarget>,
        settings: BidderSettings?,
    ): CollectedExtras = coroutineScope {
        // Store takes run sequentially before any live fetch starts; each hit or stale entry
        // records its refill slot in emptiedSlots.
        val served = eligibleProviders.keys
            .mapNotNull { network -> takeFromStore(network, adUnitId, adFormat, emptiedSlots, settings)?.let { network to it } }
            .toMap()
        // Only networks the store could not serve get a live fetch, so a hit never contacts the
        // adapter.
        val missing = eligibleProviders.filterKeys { it !in served }
        val pending = missing.map { (network, provider) ->
            network to async { collectLive(network, provider, adUnitId, adFormat, settings)?.let { network to it } }
        }
        // One shared batch window: the ceiling is the largest per-network deadline among
        // the misses; whatever has not finished by then is dropped from this request.
        val batchTimeoutMs = missing.keys
            .maxOfOrNull { network -> settings?.extrasTimeoutMs(network) ?: batchTimeoutMsFor(network) }
            ?: Long.MAX_VALUE
        // withTimeoutOrNull returns null on expiry, so the fallback keeps every network that
        // already finished and cancels the rest; a network whose deferred completed with null (no
        // extras) also yields null and is filtered out below.
        val collected = withTimeoutOrNull(batchTimeoutMs) { pending.map { (_, d) -> d }.awaitAll() }
            ?: run {
                val dropped = pending.filterNot { (_, d) -> d.isCompleted }
                logger.i(
                    "Bid token batch hit its ${batchTimeoutMs}ms deadline, dropping from this" +
                        " request: ${dropped.map { (n, _) -> n.networkName }.sorted().joinToString()}"
                )
                // Results are read only from completed deferreds, so getCompleted never throws
                // here for an unfinished one; the list keeps pending's order but its nulls are
                // dropped before merging.
                pending.map { (_, d) -> if (d.isCompleted) d.getCompleted() else null }
                    .also { pending.forEach { (_, d) -> d.cancel() } }
            }
        // On a key clash a live result would overwrite a served one, but the two sets are disjoint
        // because missing excludes served.
        CollectedExtras(served + collected.filterNotNull().toMap(), emptiedSlots.toSet())
    }

    /**
     * A network is eligible for a bid request only when it is configured and its stack is ready,
     * or, under [TokenStrategy.ON_INIT_START], its stack has been started and has not failed.
     */
    private fun isEligible(network: AdNetwork, settings: BidderSettings?): Boolean =
        (settings?.isConfigured(network) ?: isConfigured(network)) &&
            when {
                // A ready stack is eligible under every token strategy.
                readiness.isReady(network) -> true
                // A failed or never-started stack is never contacted.
                readiness.isFailed(network) || !readiness.isStarted(network) -> false
                // ON_INIT_START additionally allows while the network's stack is initializing
                // (started, not yet ready/failed).
                else -> (settings?.tokenStrategy(network) ?: strategyFor(network)) ==
                    TokenStrategy.ON_INIT_START
            }

    /** The slot to refill after a take, or `null` when an SDK-scoped network has no session token target. */
    private fun refillTargetFor(network: AdNetwork, adUnitId: String, adFormat: CloudXAdFormat): BidTokenRefillTarget? {
        val scope = network.bidTokenScope()
        return when {
            // Placement-scoped tokens always refill the exact requested slot.
            scope.isPlacementScoped -> BidTokenRefillTarget(network, adUnitId, adFormat)
            scope.isFormatScoped -> {
                // Only the unit id of the session target is used; the refill keeps the requested
                // format, and without a target it falls back to the requested unit id.
                val (sessionUnitId) = sessionTokenTarget(network) ?: (null to null)
                if (sessionUnitId != null) {
                    BidTokenRefillTarget(network, sessionUnitId, adFormat)
                } else {
                    BidTokenRefillTarget(network, adUnitId, adFormat)
                }
            }

            // Otherwise refill only the session token target, if there is one.
            else -> sessionTokenTarget(network)?.let { (sessionUnitId, sessionAdFormat) ->
                BidTokenRefillTarget(network, sessionUnitId, sessionAdFormat)
            }
        }
    }

    /**
     * The cache decision for one network: a stored token is served (subject to
     * [BidderSettings.tokenMaxAgeMs]), a stale entry empties its slot, and an absent one is a miss.
     * Returns `null` when there is no store to consult, or the store holds nothing servable.
     * Hits, stale entries and misses are tracked here.
     */
    private fun takeFromStore(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        emptiedSlots: MutableSet<BidTokenRefillTarget>,
        settings: BidderSettings?,
    ): Bundle? {
        // Without a store every network is a miss and is collected live.
        val store = store ?: return null

        val (result, token) = store.takeWithState(
            network = network,
            adUnitId = adUnitId,
            adFormat = adFormat,
            maxAgeMs = settings?.tokenMaxAgeMs(network),
        )

        return if (token != null) {
            metricsTelemetryTracker?.track(TelemetryMetric.TokenStoreHit(network.networkName))
            logger.i("Serving prewarmed bid token for $network")
            refillTargetFor(network, adUnitId, adFormat)?.let(emptiedSlots::add)
            token
        } else {
            metricsTelemetryTracker?.track(
                when (result) {
                    // A stale entry is removed by the take, so its slot is refilled just like a
                    // hit; a plain miss leaves nothing to refill.
                    BidTokenStore.State.STALE -> {
                        // A stale entry empties the slot — queue the refill.
                        refillTargetFor(network, adUnitId, adFormat)?.let(emptiedSlots::add)
                        TelemetryMetric.TokenStoreStale(network.networkName)
                    }

                    else -> TelemetryMetric.TokenStoreMiss(network.networkName)
                }
            )
            null
        }
    }

    /**
     * Collects bid request extras from a single network. When a [coalescer] is wired, the
     * fetch goes through it; without one it runs [collectOne] here. Returns `null` when no
     * extras were obtained.
     */
    private suspend fun collectLive(
        network: AdNetwork,
        provider: CloudXAdapterBidRequestExtrasProvider,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        settings: BidderSettings?,
    ): Bundle? {
        // The coalescer path takes its timeout from settings or the constructor function, while
        // the direct path uses collectOne's default from timeoutsMs.
        val coalescer = coalescer
            ?: return collectOne(network, provider, adUnitId, adFormat).successOrNull()
        val fetchTimeoutMs = settings?.extrasTimeoutMs(network) ?: extrasTimeoutMsFor(network)
        return coalescer.collect(
            network = network,
            adFormat = adFormat,
            adUnitId = adUnitId,
            timeoutMs = fetchTimeoutMs,
        ).successOrNull()
    }

    /**
     * Fetches one token against [timeoutMs] and tracks the attempt with its own duration.
     * An enclosing timeout surfacing as cancellation is still tracked as a failure
     * before propagating.
     */
    internal suspend fun collectOne(
        network: AdNetwork,
        provider: CloudXAdapterBidRequestExtrasProvider,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        timeoutMs: Long? = timeoutsMs[network] ?: Long.MAX_VALUE,
    ): CXResult<Bundle> {
        val startedAt = TimeSource.Monotonic.markNow()
        logger.i("Collecting bid request extras for $network")
        return try {
            collectOneTracked(network, provider, adUnitId, adFormat, timeoutMs, startedAt)
        } catch (cancelled: TimeoutCancellationException) {
            trackBidRequestExtrasCollection(
                network = network,
                durationMs = startedAt.elapsedNow().inWholeMilliseconds,
                error = CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT.toFailure(
                    "Bid token collection cancelled by an enclosing timeout"
                ).failureOrNull(),
            )
            throw cancelled
        }
    }

    private suspend fun collectOneTracked(
        network: AdNetwork,
        provider: CloudXAdapterBidRequestExtrasProvider,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        timeoutMs: Long?,
        startedAt: TimeSource.Monotonic.ValueTimeMark,
    ): CXResult<Bundle> {
        // A null timeout is treated as unbounded; the null check in the message below exists only
        // for that case.
        val result = withTimeoutOrNull(timeoutMs ?: Long.MAX_VALUE) {
            // Networks without init data are given an empty Bundle rather than null.
            val serverExtras = bidderInitData[network] ?: Bundle.EMPTY
            awaitBidRequestExtras(
                provider = provider,
                context = context,
                adUnitId = adUnitId,
                adFormat = adFormat,
                serverExtras = serverExtras,
                network = network,
            )
        } ?: CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT
            .toFailure(
                if (timeoutMs == null) {
                    "Bid token collection timed out with no timeout set"
                } else {
                    "Bid token collection timed out after ${timeoutMs}ms"
                }
            )
        val error = result.failureOrNull()
        if (error != null) {
            logger.e("Failed to collect bid request extras for $network: ${error.formattedMessage}", error.cause)
        }
        // Every attempt is tracked exactly once, with a null error on success.
        trackBidRequestExtrasCollection(
            network = network,
            durationMs = startedAt.elapsedNow().inWholeMilliseconds,
            error = error,
        )
        return result
    }

    private fun trackBidRequestExtrasCollection(network: AdNetwork, durationMs: Long, error: CloudXError?) {
        // Missing metadata leaves the version fields null rather than skipping the metric.
        val metadata = adapterMetadataResolver.metadataFor(network)
        metricsTelemetryTracker?.track(
            TelemetryMetric.BidTokenCollection(
                adNetwork = network.networkName,
                duration = durationMs,
                error = error?.toTelemetryError(),
                adapterVersion = metadata?.adapterVersion,
                networkSdkVersion = metadata?.networkSdkVersion,
                minimumSdkVersion = metadata?.minimumSdkVersion,
                adapterApiVersion = metadata?.adapterApiVersion,
            )
        )
    }

    /**
     * Collects bid request extras from every eligible provider. Eligibility is configuration- and readiness-gated.
     */
    suspend fun collect(
        adUnitId: String,
        adFormat: CloudXAdFormat,
    ): CollectedExtras {
        // The resolved settings come from the coroutine context; without them the
        // constructor's per-network functions decide.
        val settings = coroutineContext[BidderSettings.Key]
        val eligibleProviders = providers.filter { (network, _) ->
            isEligible(network, settings)
        }
        // Returning early skips the batch log and the BidTokenCollectionAll metric when nothing is
        // eligible.
        if (eligibleProviders.isEmpty()) {
            return CollectedExtras(emptyMap(), emptySet())
        }

        logger.i("Collecting bid request extras for: ${eligibleProviders.keys.map { it.networkName }.sorted().joinToString()}")
        val batchStartedAt = TimeSource.Monotonic.markNow()
        // If this throws, the batch metric below is not recorded.
        val collected = collectBidRequestExtras(eligibleProviders, adUnitId, adFormat, settings)
        val extras = collected.extras

        // Batch-completion telemetry; duration measured around collectBidRequestExtras.
        metricsTelemetryTracker?.track(
            TelemetryMetric.BidTokenCollectionAll(
                duration = batchStartedAt.elapsedNow().inWholeMilliseconds,
                adapterCount = eligibleProviders.size,
            )
        )

        return CollectedExtras(extras = extras, emptiedSlots = collected.emptiedSlots)
    }
}

/**
 * Copies string params with non-blank keys into a [Bundle] for adapter bid requests.
 */
internal fun Map<String, String>.toBundle(): Bundle =
    Bundle().apply {
        // Blank keys are dropped rather than stored; for a duplicate key the value put last wins.
        forEach { (key, value) -> if (key.isNotBlank()) putString(key, value) }
    }
