package io.cloudx.sdk.internal

import android.app.Activity
import android.content.Context
import android.util.Log

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.FillInventoryFlushHooks
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.AppForeground
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.debugger.DebuggerTestModeRequest
import io.cloudx.sdk.internal.debugger.DebuggerTestModeStore
import io.cloudx.sdk.internal.debugger.gesture.DebuggerGesture
import io.cloudx.sdk.internal.initialization.InitRetrySchedule
import io.cloudx.sdk.internal.initialization.InitializationService
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.initialization.RetryBackoff
import io.cloudx.sdk.internal.initialization.RetryTriggers
import io.cloudx.sdk.internal.initialization.isTerminalInitError
import io.cloudx.sdk.internal.initialization.retryAfterMs
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

import kotlin.time.TimeMark
import kotlin.time.TimeSource

internal class CXSdk(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("CXSdk"),
    private val initService: InitializationService = InitializationService(),
    private val telemetryMetricsCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
    private val ioDispatcher: CoroutineDispatcher = ThreadUtils.IODispatcher,
    private val mainDispatcher: CoroutineDispatcher = ThreadUtils.MainDispatcher,
    /** Builds the signals that wake a pending initialize retry. */
    private val retryTriggersFactory: (Context) -> RetryTriggers = SystemRetryTriggersFactory,
    /** The backoff delay, in ms, for a given retry attempt. Defaults to [InitRetrySchedule]. */
    private val retryDelayMs: (Int) -> Long = { InitRetrySchedule.delayMs(it) },
    private val timeSource: TimeSource = TimeSource.Monotonic,
) {

    companion object {
        private val _instance = lazy { CXSdk() }

        /**
         * The instance is created lazily on first access.
         */
        val instance: CXSdk get() = _instance.value

        /**
         * Non-creating accessor: returns the instance only if it has already been created;
         * it never creates one.
         */
        internal val instanceOrNull: CXSdk? get() = if (_instance.isInitialized()) _instance.value else null
    }

    private val lifecycleLock = Any()
    @Volatile private var initGeneration = 0L
    @Volatile
    private var pendingInitRetry: RetryBackoff? = null

    private val logger: CloudXLogger = CXLogger.forComponent("CXSdk")

    private val _initState = MutableStateFlow<InitializationState>(InitializationState.Uninitialized)
    val initState: StateFlow<InitializationState> = _initState.asStateFlow()

    private val _initRetrying = MutableStateFlow(false)

    /**
     * True only while an initialize-retry sequence is scheduled or in flight. Goes false as
     * soon as initialize resolves either way — never a lifetime flag.
     */
    val initRetrying: StateFlow<Boolean> = _initRetrying.asStateFlow()

    private fun endInitRetrySequence() {
        _initRetrying.value = false
        pendingInitRetry = null
    }

    // Internal mutex marked with @JvmField for internal access
    @JvmField
    val initMutex = Mutex()

    /** The currently-active config service, retained so [deinitialize] can cancel it and
     *  [queuedLoadTimeoutMs] can read its resolved config. */
    @Volatile
    private var activeConfigService: ConfigService? = null

    /** The currently-active bid-token coalescer, retained so [deinitialize] can cancel it. */
    @Volatile
    private var activeBidTokenCoalescer: BidTokenCollectionCoalescer? = null

    /** The fill-inventory flush hooks, started on successful init and stopped on deinitialize. */
    @Volatile
    private var fillInventoryFlushHooks: FillInventoryFlushHooks? = null

    private class OwnedInitServices(val generation: Long) {
        @Volatile var bidTokenCoalescer: BidTokenCollectionCoalescer? = null

        /** Retires this attempt's tracker. */
        @Volatile var retireTracker: (() -> Unit)? = null

        /** The exception this attempt threw, if any; feeds the N-in-a-row give-up streak. */
        @Volatile var thrown: Exception? = null
        fun retireThrownTracker() {
            // Clear the field before invoking it, so the tracker is retired at most once even if
            // several paths call this.
            val retire = retireTracker
            if (retire != null) {
                retireTracker = null
                retire()
            }
        }
    }

    /**
     * Counts consecutive initialize attempts whose setup threw an exception, so the
     * retry loop can give up after [LIMIT] throws in a row. A clean attempt resets the streak.
     */
    internal class ThrownInitStreak {
        private var count = 0

        /** Records [thrown], resets the streak on a clean attempt, and returns true once [LIMIT] throws land in a row. */
        fun record(thrown: Throwable?): Boolean {
            // Example with LIMIT 5: the records thrown, thrown, null, thrown leave count at 1, and
            // a run of five thrown records returns true.
            count = if (thrown == null) 0 else count + 1
            return count >= LIMIT
        }

        companion object {
            const val LIMIT = 5
        }
    }

    /** Suspends until [initState] settles — [InitializationState.Initialized] notifies the listener, [InitializationState.Uninitialized] fires one initialize, [InitializationState.Initializing] keeps waiting. */
    internal suspend fun awaitOrRestartInitialization(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
    ) {
        while (true) {
            // Wait for the first state that is not Initializing. A sequence that is retrying stays
            // Initializing, so this keeps waiting through its retries.
            val state = initState.first { it !is InitializationState.Initializing }
            when (state) {
                is InitializationState.Initialized -> {
                    // Listener callbacks are always delivered on the main dispatcher.
                    notifyListener { listener?.onInitialized(state.configuration) }
                    return
                }
                InitializationState.Uninitialized -> {
                    // Only the caller that wins this compare-and-set restarts initialization. Any
                    // others loop and wait on that new sequence.
                    if (_initState.compareAndSet(
                            InitializationState.Uninitialized,
                            InitializationState.Initializing,
                        )
                    ) {
                        logger.i("Restarting initialization after state reset")
                        initMutex.withLock { performInitialization(context, configuration, listener) }
                        return
                    }
                }
                is InitializationState.Initializing -> Unit
            }
        }
    }

    private suspend fun initializeSdkContext(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        owned: OwnedInitServices,
        debuggerTestModeRequest: DebuggerTestModeRequest,
    ): CXResult<CXSdkContext> {
        var built: CXSdkContext? = null
        try {
            return withContext(ioDispatcher) {
                initService.initialize(
                    context = context,
                    appKey = configuration.appKey,
                    pluginVersion = configuration.pluginVersion,
                    onConfigServiceCreated = { service ->
                        val stillCurrent = synchronized(lifecycleLock) {
                            if (owned.generation == initGeneration) {
                                activeConfigService = service
                                true
                            } else {
                                false
                            }
                        }
                        if (!stillCurrent) service.cancel()
                    },
                    onBidTokenCoalescerCreated = { coalescer ->
                        owned.bidTokenCoalescer = coalescer
                        val stillCurrent = synchronized(lifecycleLock) {
                            if (owned.generation == initGeneration) {
                                activeBidTokenCoalescer = coalescer
                                true
                            } else {
                                false
                            }
                        }
                        if (!stillCurrent) coalescer.cancel()
                    },
                    debuggerTestModeRequest = debuggerTestModeRequest,
                    onConfigAttemptStarted = { owned.retireTracker = it },
                ).also { result ->
                    built = result.successOrNull()
                }
            }
        } catch (cancellation: CancellationException) {
            // A context built before the exception is never returned, so it is discarded here to
            // avoid leaking it.
            built?.discard()
            throw cancellation
        } catch (throwable: Exception) {
            built?.discard()
            // The exception is recorded so [runInitAttempt] can count it toward the give-up
            // streak. It is converted to a failure result rather than propagated.
            owned.thrown = throwable
            return throwable.toCloudXError().toFailure()
        }
    }

    // Suspends until the block has run on the main dispatcher.
    private suspend fun notifyListener(block: () -> Unit) {
        withContext(mainDispatcher) {
            block()
        }
    }

    internal suspend fun performInitialization(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?
    ) {
        // The caller already moved the state to Initializing, so it is put back to Uninitialized.
        // This lets a later initialize with a valid key start fresh.
        if (configuration.appKey.isBlank()) {
            logger.e("App key is blank or empty")
            _initState.value = InitializationState.Uninitialized
            notifyListener {
                listener?.onInitializationFailed(CloudXErrorCode.INVALID_APP_KEY.toCloudXError())
            }
            return
        }

        // Each initialize sequence takes a new generation under the lock, and deinitialize bumps
        // it too. An attempt whose generation no longer matches [initGeneration] is stale, and its
        // results must be discarded rather than published.
        val myGeneration = synchronized(lifecycleLock) { ++initGeneration }
        val sequenceStart = timeSource.markNow()
        // Debugger test mode is read once per initialize sequence.
        val debuggerTestModeRequest = DebuggerTestModeRequest { DebuggerTestModeStore.instanceIfPresent(context) }

        // Reset per sequence. The finally clears the retry flag and stops any backoff this
        // sequence created, whether it ends in success, failure or an exception.
        var retry: RetryBackoff? = null
        val streak = ThrownInitStreak()
        try {
            var error: CloudXError? =
                runInitAttempt(context, configuration, listener, myGeneration, debuggerTestModeRequest, sequenceStart, streak)
            while (error != null) {
                // A non-terminal failure is held for a delayed retry.
                val backoff = retry ?: RetryBackoff(retryTriggersFactory(context), retryDelayMs).also {
                    retry = it
                    pendingInitRetry = it
                }
                // A transient flag, never committed to `initState` (state stays Initializing),
                // so consumers can't mistake a will-retry decision for a settled initialize outcome.
                _initRetrying.value = true
                // A retry-after hint from the error, if any, is passed to the backoff alongside
                // its own schedule.
                val retryHeaderMs = retryAfterMs(error)
                backoff.awaitNextAttempt(retryAfterMs = retryHeaderMs)
                // Loop to runInitAttempt, which builds the whole stack fresh.
                error = runInitAttempt(context, configuration, listener, myGeneration, debuggerTestModeRequest, sequenceStart, streak)
            }
        } finally {
            _initRetrying.value = false
            retry?.let {
                // Clear the shared reference only if it still points at this sequence's backoff. A
                // newer sequence may have installed its own.
                if (pendingInitRetry === it) {
                    pendingInitRetry = null
                }
                it.stop()
            }
        }
    }

    private fun releaseBidTokenCoalescer() {
        activeBidTokenCoalescer?.cancel()
        activeBidTokenCoalescer = null
    }

    private fun releaseOwnedBidTokenCoalescer(owned: OwnedInitServices) {
        // Nothing to release if this attempt never created a coalescer.
        val coalescer = owned.bidTokenCoalescer ?: return
        coalescer.cancel()
        synchronized(lifecycleLock) {
            // Clear the shared reference only when it is this attempt's coalescer, leaving a newer
            // attempt's coalescer in place.
            if (activeBidTokenCoalescer === coalescer) activeBidTokenCoalescer = null
        }
    }

    /**
     * Runs ONE whole-stack init attempt, then applies the outcome of that attempt alone.
     * Returns null to stop, or the held [CloudXError] to retry. A terminal error reaches
     * the listener's failure callback here.
     *
     * [trackSdkInit] fires once the attempt resolves for good, measured from [sequenceStart].
     * Only [CXSdkContext.activate] is success-dependent; building the object is not.
     */
    private suspend fun runInitAttempt(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
        myGeneration: Long,
        debuggerTestModeRequest: DebuggerTestModeRequest,
        sequenceStart: TimeMark,
        thrownStreak: ThrownInitStreak,
    ): CloudXError? {
        val owned = OwnedInitServices(myGeneration)
        val result = try {
            initializeSdkContext(context, configuration, owned, debuggerTestModeRequest)
        } catch (cancellation: CancellationException) {
            // Reset the init state when this sequence still owns it, then rethrow so
            // coroutine parents observe cancellation.
            if (myGeneration == initGeneration) _initState.value = InitializationState.Uninitialized
            releaseOwnedBidTokenCoalescer(owned)
            owned.retireThrownTracker()
            throw cancellation
        }
        // A newer initialize or a deinitialize took over while this attempt ran. Drop whatever it
        // built and stop the loop without touching [initState] or the listener.
        if (myGeneration != initGeneration) {
            val discardedOutcome = if (result.isSuccess()) "success" else "failure"
            logger.i("Discarding stale initialization $discardedOutcome (generation $myGeneration, current $initGeneration)")
            result.successOrNull()?.discard()
            releaseOwnedBidTokenCoalescer(owned)
            owned.retireThrownTracker()
            return null
        }
        // Count a throw only when this attempt resolved to a failure (a success stops the loop).
        val failure = result.failureOrNull()
        // Only failures feed the streak, and a failure that did not throw resets it to 0. Example:
        // four thrown failures, one plain failure, then five more thrown failures gives up only on
        // the fifth of those last five.
        val thrownInARow = failure != null && thrownStreak.record(owned.thrown)
        if (thrownInARow) {
            logger.e("CloudX SDK initialization threw ${ThrownInitStreak.LIMIT} times in a row; giving up")
        }
        // Retry only a non-terminal failure that has not hit the throw limit. Everything else
        // falls through to telemetry and the final outcome.
        if (failure != null && !isTerminalInitError(failure) && !thrownInARow) {
            logger.w("CloudX SDK initialization attempt failed; retrying: ${failure.formattedMessage}", failure.cause)
            // Hold for retry off THIS attempt's error and restart fresh. Publish no failed
            // telemetry and leave `_initState` Initializing so consumers do not see a partial failure.
            owned.retireThrownTracker()
            // Drop the shared coalescer before retrying, because the next attempt builds a fresh
            // one.
            releaseBidTokenCoalescer()
            return failure
        }
        val durationMs = sequenceStart.elapsedNow().inWholeMilliseconds
        trackSdkInit(durationMs, failure)
        // The attempt failed for good: detach the collector's tracker and retire this attempt's tracker.
        if (failure != null) {
            // The collector's tracker is detached without cancelling pending work. This differs
            // from deinitialize, which calls detachTracker with its default.
            telemetryMetricsCollector.detachTracker(clearPending = false)
            owned.retireThrownTracker()
        }
        // Reaching here means the outcome is final: either success, or a terminal failure or
        // throw-limit failure.
        when (result) {
            is CXResult.Success -> {
                val sdkContext = result.value
                logger.i("CloudX SDK initialization succeeded in ${durationMs}ms")
                withContext(ioDispatcher) {
                    sdkContext.warmUp()
                }
                // Re-check the generation under the lock after the suspending warm-up. A
                // deinitialize that ran during warmUp has bumped the generation, so this context
                // is discarded instead of activated.
                val state = synchronized(lifecycleLock) {
                    if (myGeneration != initGeneration) {
                        sdkContext.discard()
                        return null
                    }
                    sdkContext.activate()
                    registerAdQualityConnectors(sdkContext)
                    registerAdRevenueConnectors(sdkContext)
                    endInitRetrySequence()
                    InitializationState.Initialized(sdkContext).also { _initState.value = it }
                }
                // The listener is called only after the state is published as Initialized, so it
                // observes a settled SDK.
                notifyListener { listener?.onInitialized(state.configuration) }
                // Start the fill-inventory flush hooks once init has replaced any prior state,
                // then install the debugger gesture.
                FillInventoryFlushHooks(context).also {
                    it.start()
                    fillInventoryFlushHooks = it
                }
                DebuggerGesture.install(context, sdkContext.config.deviceConfig.testDevice == true)
                sdkContext.configService.startBackgroundRefresh()
                withContext(ioDispatcher) {
                    CloudxDebugSession.onSdkInitMetrics(
                        config = sdkContext.config,
                        signalProvider = sdkContext.signalDataProvider,
                        sessionId = sdkContext.sessionId,
                        consentProvider = sdkContext.consentProvider,
                    )
                }
                return null
            }

            is CXResult.Failure -> {
                val initError = result.error
                // A terminal error, or one that threw too many times in a row, fails immediately.
                logger.e("CloudX SDK initialization failed: ${initError.formattedMessage}", initError.cause)
                // Clear the retry flag and the pending backoff before reporting the failure, so
                // initRetrying is already false when the listener runs.
                endInitRetrySequence()
                // Back to Uninitialized, so a later initialize call starts a new sequence instead
                // of waiting.
                _initState.value = InitializationState.Uninitialized
                releaseBidTokenCoalescer()
                notifyListener { listener?.onInitializationFailed(initError) }
                return null
            }
        }
    }

    private fun trackSdkInit(durationMs: Long, error: CloudXError? = null) {
        telemetryMetricsCollector.track(
            TelemetryMetric.SdkInit(durationMs, error?.toTelemetryError()),
        )
    }

    private fun warmUpDeviceSignals(appContext: Context) {
        // A LinkageError from the warm-up is only logged, and even that log is guarded, so a
        // missing class cannot fail initialize.
        try { StartupWarm.onInitialize(appContext) } catch (e: LinkageError) { runCatching { Log.w("CloudX", "Skipped a startup warm-up", e) } }
    }

    fun deinitialize() {
        synchronized(lifecycleLock) {
            logger.i("Deinitializing SDK")
            // Bumping the generation under the lock makes every in-flight attempt stale. Their
            // registration callbacks and final state checks then back out.
            initGeneration += 1L
            sdkContext?.waterfallStartCoordinator?.invalidate()

            // Cancel the long-lived app scope's work first so already-launched work cannot race
            // teardown; the scope itself stays usable for a later initialize.
            scope.coroutineContext.cancelChildren()
            // Discard the active context, then cancel pending warm-ups.
            sdkContext?.discard()
            // Each teardown step catches LinkageError on its own, so one failure does not skip the
            // remaining teardown.
            try { CXDeviceSignalWarmUp.cancelPending() } catch (e: LinkageError) { runCatching { Log.w("CloudX", "Skipped a startup warm-up", e) } }
            try { StartupWarm.onDeinitialize() } catch (e: LinkageError) { runCatching { Log.w("CloudX", "Skipped a startup warm-up", e) } }

            // Explicitly cancel in-flight config services.
            activeConfigService?.cancel()
            sdkContext?.configService?.cancel()
            // Cancel any still-running bid-token request; its result is no longer wanted.
            releaseBidTokenCoalescer()
            sdkContext?.bidTokenCoalescer?.cancel()
            CXLogger.resetHandlers()
            // Stop the active telemetry tracker, then detach it from the collector.
            sdkContext?.metricsTelemetryTracker?.stop()
            telemetryMetricsCollector.detachTracker()
            sdkContext?.privacyForwarder?.stopListening()
            ManualPrivacyState.clear()
            // Drop the fill-inventory flush hooks: safe to reinitialize later.
            fillInventoryFlushHooks?.stop()
            fillInventoryFlushHooks = null
            // Drop the debugger gesture; it is installed again on reinitialize.
            DebuggerGesture.uninstall()
            // Drop the retained ad-unit coordinators.
            AdUnitCoordinators.clearAll()
            // Clear the retry flag so it does not stay set after teardown.
            _initRetrying.value = false
            // Reset the state so a later initialize passes its Uninitialized compare-and-set and
            // starts fresh.
            _initState.value = InitializationState.Uninitialized
            // Drop the config service reference last.
            activeConfigService = null
        }
    }

    /** The active [CXSdkContext], or null while the SDK is not initialized. */
    val sdkContext: CXSdkContext?
        get() = (initState.value as? InitializationState.Initialized)?.sdkContext

    fun queuedLoadTimeoutMs(adUnitId: String): Long {
        val adUnit = activeConfigService?.getResolvedConfig()?.adUnits?.get(adUnitId)
        // Falls back to 10000 ms when there is no resolved config or the ad unit is not in it.
        return (adUnit?.bidResponseTimeoutMillis ?: 10000).toLong()
    }

    /** Initializes the SDK and publishes state through [initState]. */
    fun initialize(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?
    ) {
        // Observe app-wide foreground/background immediately, without waiting for network init or the
        // first ad load.
        try {
            AppForeground.install(context.applicationContext)
            // Seed the foreground Activity from the live host Activity, so an app that initializes
            // while already resumed is foreground before the next ad load.
            (context as? Activity)?.let { AppForeground.seedResumedActivity(it) }
        } catch (e: LinkageError) { runCatching { Log.w("CloudX", "Skipped a startup warm-up", e) } }
        // The warm-up runs before the state check, so it happens on every initialize call.
        warmUpDeviceSignals(context.applicationContext)
        // Failures installing the background latch are swallowed, so they never block
        // initialization.
        runCatching {
            ThreadUtils.runOnMain { AppBackgroundLatch.install() }
        }

        // Only an Uninitialized SDK starts a fresh initialize.
        val started = _initState.compareAndSet(InitializationState.Uninitialized, InitializationState.Initializing)
        // Calling initialize again while a retry is pending retries immediately.
        if (!started) pendingInitRetry?.retryNow()

        // Both paths take [initMutex] around [performInitialization], so two sequences never run
        // at once.
        scope.launch {
            if (started) {
                initMutex.withLock { performInitialization(context, configuration, listener) }
            } else {
                awaitOrRestartInitialization(context, configuration, listener)
            }
        }
    }
}
