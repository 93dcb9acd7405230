package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.TokenStrategy
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Service for initializing network adapters.
 * 
 * Handles:
 * - Network adapter initialization
 * - Parallel initialization
 * - Init data handling
 * 
 * @property adapterResolver Resolver for finding adapter initializer classes
 */
internal class AdapterInitializerService(
    private val adapterResolver: AdapterFactoryResolver = AdapterFactoryResolver(),
    private val backgroundScope: CoroutineScope = ThreadUtils.createIOScope("AdapterInitializerService"),
    internal val adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance,
) {

    private val logger=CXLogger.forComponent("AdapterInitializerService")
    /**
     * Runs the adapter's initialization and awaits its callback.
     *
     * @param initializer The adapter initializer
     * @param context Application or Activity context for SDK initialization
     * @param serverExtras Server-provided initialization parameters
     * @param testMode Whether test mode is enabled
     * @param adNetwork The ad network being initialized (used for logging and adapter params)
     * @return success once the adapter reports it is initialized, or the failure it reported or threw
     */
    private suspend fun awaitAdapterInit(
        initializer: CloudXAdapterInitializer,
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        adNetwork: AdNetwork,
    ): CXResult<Unit> {
        suspend fun initializationLogic(): CXResult<Unit> {
            val result = suspendCancellableCoroutine<CXResult<Unit>> { cont ->
                // Build the init params with a listener that resumes this coroutine
                val params = AdapterParamsFactory.createInitParams(
                    context = context,
                    serverExtras = serverExtras,
                    testMode = testMode,
                    listener = object : CloudXAdapterInitListener {
                        override fun onInitializationFailed(error: CloudXError) {
                            // Resume with failure result
                            if (cont.isActive) {
                                // The isActive checks make the first outcome win: a second
                                // callback, or a callback after initialize threw, is dropped
                                // instead of resuming twice, which would throw.
                                cont.resume(CXResult.Failure(error))
                            }
                        }

                        override fun onInitialized() {
                            // Resume with success result
                            if (cont.isActive) {
                                cont.resume(Unit.toSuccess())
                            }
                        }
                    },
                    component = "${adNetwork}AdapterInitializer",
                )
                
                // Call initialize within try-catch to handle exceptions
                try {
                    // An adapter may call a listener synchronously inside initialize and then
                    // throw; the isActive check below keeps that from resuming twice.
                    initializer.initialize(params)
                } catch (e: CancellationException) {
                    // Re-throw cancellation exceptions for proper coroutine cleanup
                    throw e
                } catch (e: Exception) {
                    // Convert other exceptions to CXResult.Failure
                    if (cont.isActive) {
                        // A thrown exception is reported like onInitializationFailed, so the
                        // caller always gets a CXResult rather than an exception.
                        cont.resume(e.toCloudXError().toFailure())
                    }
                }
            }

            return result
        }

        // This ensures initialization runs on the correct thread based on adapter requirements
        return when (initializer.initThreadRequirement) {
            // Thread switching wraps the whole suspend block, so initialize is called on the
            // required dispatcher; listener callbacks may still arrive on any thread.
            CloudXAdapterThreadRequirement.MAIN -> withMainContext { initializationLogic() }
            CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { initializationLogic() }
            else -> initializationLogic()
        }
    }

    /**
     * Initializes all network adapters in parallel. Failures are logged but don't stop other adapters.
     *
     * Once every bidder's initialization call has returned, any adapter still in flight is logged.
     * Different treatment for `afterInit` (past its soft deadline) vs `onInitStart` (didn't gate)
     * tells whether SDK init was held up by stragglers or completed normally with the
     * `onInitStart` ones intentionally not in the critical path.
     */
    private suspend fun initializeAdapters(
        context: Context,
        bidders: Map<AdNetwork, Config.Bidder>,
        adapterFactories: AdapterFactories,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        readiness: AdapterReadinessRegistry,
        testMode: Boolean,
        onInitTriggered: ((AdNetwork) -> Unit)?,
    ) {
        val adapterInitializers = adapterFactories.initializers
        logger.i("Initializing adapters for: ${bidders.keys.map { it.networkName }.sorted().joinToString()}")

        val initContext = AdapterInitContext(
            context = context,
            testMode = testMode,
            metricsTelemetryTracker = metricsTelemetryTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            readiness = readiness,
            onInitTriggered = onInitTriggered,
        )
        // Bidders missing from the map are treated as AFTER_INIT, so unknown stragglers are logged
        // as warnings.
        val strategyFor: (AdNetwork) -> TokenStrategy = { adNetwork ->
            bidders[adNetwork]?.tokenStrategy ?: TokenStrategy.AFTER_INIT
        }

        coroutineScope {
            // Adapters without an initializer are skipped with a warning, not failed; they never
            // get markStarted and so never appear in inProgress().
            val jobs = bidders.mapNotNull { (adNetwork, bidder) ->
                val adapterInitializer = adapterInitializers[adNetwork]
                if (adapterInitializer == null) {
                    logger.w("No initializer found for $adNetwork")
                    null
                } else {
                    async { initializeBidder(adNetwork, bidder, adapterInitializer, initContext) }
                }
            }

            // Returns once every gated bidder has finished or hit its soft deadline; ON_INIT_START
            // jobs return immediately.
            jobs.awaitAll()

            // Read after awaitAll: anything still in progress here outlived its gate, either by
            // design (ON_INIT_START) or past the soft timeout.
            val incomplete = readiness.inProgress()
            if (incomplete.isNotEmpty()) {
                val (onInitStart, afterInit) = incomplete.partition {
                    strategyFor(it) == TokenStrategy.ON_INIT_START
                }
                if (onInitStart.isNotEmpty()) {
                    logger.i(
                        "Init complete; onInitStart adapters still initializing: " +
                            onInitStart.map { it.networkName }.sorted().joinToString()
                    )
                }
                if (afterInit.isNotEmpty()) {
                    logger.w(
                        "Init complete; afterInit adapters still initializing past soft deadline: " +
                            afterInit.map { it.networkName }.sorted().joinToString()
                    )
                }
            }
        }
    }

    private fun trackAdapterInit(
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        adNetwork: AdNetwork,
        durationMs: Long,
        error: CloudXError?,
    ) {
        val metadata = adapterMetadataResolver.metadataFor(adNetwork)
        metricsTelemetryTracker.track(TelemetryMetric.AdapterInit(
            adNetwork = adNetwork.networkName,
            duration = durationMs,
            error = error?.toTelemetryError(),
            adapterVersion = metadata?.adapterVersion,
            networkSdkVersion = metadata?.networkSdkVersion,
            minimumSdkVersion = metadata?.minimumSdkVersion,
            adapterApiVersion = metadata?.adapterApiVersion,
        ))

        // Only failures produce an error event; successes are recorded solely by the AdapterInit
        // metric.
        if (error != null) {
            eventTelemetryTracker.trackError(
                message = "Adapter initialization failed: ${adNetwork.networkName} - ${error.formattedMessage}",
                details = error.cause?.stackTraceToString(),
            )
        }
    }

    /**
     * Initializes a single bidder's adapter. The init call itself is always launched in the
     * background. For [TokenStrategy.ON_INIT_START] bidders this returns
     * [BidderInitGate.NOT_WAITED] right away and watches the soft timeout in a background job;
     * otherwise it returns [BidderInitGate.WAITED] once the adapter finishes or its soft timeout
     * elapses. `AdapterInitSoftTimeout` is emitted if the adapter is still initializing past the
     * soft timeout.
     */
    internal suspend fun initializeBidder(
        adNetwork: AdNetwork,
        bidder: Config.Bidder,
        initializer: CloudXAdapterInitializer,
        initContext: AdapterInitContext,
    ): BidderInitGate {
        // Monotonic mark, so the durations reported later are unaffected by wall-clock changes.
        val startTime = TimeSource.Monotonic.markNow()
        val softTimeoutMs = bidder.softInitTimeoutMs

        logger.i("Initializing adapter for $adNetwork (softTimeoutMs=$softTimeoutMs)")

        val gateReleased = CompletableDeferred<Unit>()

        // Mark in-progress before launching so inProgress() already reports the adapter as pending.
        initContext.readiness.markStarted(adNetwork)

        // Notify the caller before the init coroutine starts.
        initContext.onInitTriggered?.invoke(adNetwork)

        // The init runs in backgroundScope, not the caller's scope, so cancelling or finishing
        // initializeAdapters never cancels an adapter's init; readiness and telemetry are still
        // recorded whenever the adapter answers.
        backgroundScope.launch {
            val result = awaitAdapterInit(
                initializer = initializer,
                context = initContext.context,
                serverExtras = bidder.initData,
                testMode = initContext.testMode,
                adNetwork = adNetwork,
            )
            when (result) {
                is CXResult.Success -> initContext.readiness.markReady(adNetwork)
                is CXResult.Failure -> initContext.readiness.markFailed(adNetwork)
            }
            val error = result.failureOrNull()
            if (error != null) {
                logger.e(message = "Failed to initialize adapter for $adNetwork: ${error.formattedMessage}", error.cause)
            }
            val durationMs = startTime.elapsedNow().inWholeMilliseconds
            trackAdapterInit(
                metricsTelemetryTracker = initContext.metricsTelemetryTracker,
                eventTelemetryTracker = initContext.eventTelemetryTracker,
                adNetwork = adNetwork,
                durationMs = durationMs,
                error = error,
            )
            // Completed last, after readiness and telemetry, so a waiting caller only resumes once
            // the outcome is recorded.
            gateReleased.complete(Unit)
        }

        // Pure observer: emits AdapterInitSoftTimeout if the adapter is still initializing past
        // softTimeoutMs. The select completes when EITHER init finishes OR the timeout fires
        // (emit metric).
        suspend fun watchSoftDeadline() {
            // Only observes: neither branch cancels the init job, so an adapter past its soft
            // timeout keeps running and can still become ready later. For a bidder with
            // softInitTimeoutMs = 3000 that finishes at 5000 ms, the soft-timeout metric fires at
            // 3000 and AdapterInit reports 5000.
            select {
                gateReleased.onAwait { }
                onTimeout(softTimeoutMs) {
                    val metadata = adapterMetadataResolver.metadataFor(adNetwork)
                    initContext.metricsTelemetryTracker.track(TelemetryMetric.AdapterInitSoftTimeout(
                        adNetwork = adNetwork.networkName,
                        duration = softTimeoutMs,
                        adapterVersion = metadata?.adapterVersion,
                        networkSdkVersion = metadata?.networkSdkVersion,
                        minimumSdkVersion = metadata?.minimumSdkVersion,
                        adapterApiVersion = metadata?.adapterApiVersion,
                    ))
                }
            }
        }

        // ON_INIT_START bidders return at once so they never hold up SDK init; their deadline
        // watch moves to backgroundScope to keep the metric.
        if (bidder.tokenStrategy == TokenStrategy.ON_INIT_START) {
            logger.i("$adNetwork is onInitStart, not gating SDK init on its adapter")
            backgroundScope.launch { watchSoftDeadline() }
            return BidderInitGate.NOT_WAITED
        } else {
            // Suspends the caller until init finishes or the soft timeout passes, whichever is
            // first; this is what bounds awaitAll for AFTER_INIT bidders.
            watchSoftDeadline()
            return BidderInitGate.WAITED
        }
    }

    /**
     * Resolves adapter factories and initializes them (parallel per-bidder; see [initializeAdapters]).
     *
     * @param bidders Map of ad networks to their bidder settings from SDK config
     * @param metricsTelemetryTracker Tracker for telemetry events
     * @param allowEmpty If true, return empty result instead of error when no factories found
     * @param onInitTriggered Called for each adapter as its initialization starts (even if it completes later)
     * @return CXResult containing AdapterFactories with initializers and factories, or error
     */
    suspend fun resolveAndInitialize(
        context: Context,
        bidders: Map<AdNetwork, Config.Bidder>,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        readiness: AdapterReadinessRegistry,
        testMode: Boolean,
        allowEmpty: Boolean = false,
        onFactoriesResolved: ((AdapterFactories) -> Unit)? = null,
        onInitTriggered: ((AdNetwork) -> Unit)? = null
    ): CXResult<AdapterFactories> {
        // 1. Resolve adapter factories
        val resolveResult = withIOContext {
            adapterResolver.resolveAdapterFactories(
                networks = bidders.keys,
                tracker = metricsTelemetryTracker,
                allowEmpty = allowEmpty
            )
        }

        // Resolution failure stops everything before any callback or init, so onFactoriesResolved
        // is only called with a usable result.
        if (resolveResult is CXResult.Failure)
            return resolveResult

        val adapterFactories = resolveResult.requireSuccess()

        // Notify caller that adapters have been resolved
        onFactoriesResolved?.invoke(adapterFactories)

        // 2. Initialize all adapters in parallel
        val count = adapterFactories.initializers.count { bidders.containsKey(it.key) }
        // Measures the gated phase only, so AdapterInitAll excludes factory resolution and
        // ON_INIT_START adapters still running in the background.
        val initTimer = TimeSource.Monotonic.markNow()
        initializeAdapters(
            context = context,
            bidders = bidders,
            adapterFactories = adapterFactories,
            metricsTelemetryTracker = metricsTelemetryTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            readiness = readiness,
            testMode = testMode,
            onInitTriggered = onInitTriggered,
        )
        // adapterCount counts initializers that match a bidder, which can differ from bidders.size
        // when some have no initializer.
        metricsTelemetryTracker.track(TelemetryMetric.AdapterInitAll(
            duration = initTimer.elapsedNow().inWholeMilliseconds,
            adapterCount = count,
        ))

        return adapterFactories.toSuccess()
    }
}
