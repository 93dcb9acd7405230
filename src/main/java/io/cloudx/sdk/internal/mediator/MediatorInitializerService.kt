/*
 * Resolves adapter factories for the configured mediators, then initializes each mediator at the
 * same time, turning callback-based initializers into suspend calls with an optional hard timeout.
 * Control runs from resolveAndInitialize through initializeModule per mediator into
 * awaitInitialization, which picks a thread from the initializer's thread requirement and suspends
 * until a listener callback fires. Failures from callbacks, thrown exceptions and timeouts become
 * CXResult.Failure values that are logged and sent to telemetry rather than rethrown. Per-mediator
 * timing goes out as MediatorInit and the whole batch as MediatorInitAll.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The constructor defaults supply the production collaborators; resolverDispatcher hosts only
 * factory resolution, not the initializer calls.
 */
internal class MediatorInitializerService(
    private val factoryResolver: MediatorFactoryResolver = MediatorFactoryResolver(),
    private val metadataResolver: MediatorMetadataResolver = MediatorMetadataResolver.instance,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val resolverDispatcher: CoroutineDispatcher = ThreadUtils.IODispatcher,
    private val logger: CloudXLogger = CXLogger.forComponent("MediatorInitializerService"),
) {

    /**
     * Returns the result of the first terminal listener callback, or a failure when the
     * initializer or its thread-requirement getter throws.
     */
    private suspend fun awaitInitialization(
        initializer: CloudXMediatorInitializer,
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        mediatorName: String,
    ): CXResult<Unit> {
        // Kept as a lambda so it runs inside whichever context the thread requirement picks below.
        val block: suspend () -> CXResult<Unit> = {
            suspendCancellableCoroutine<CXResult<Unit>> { continuation ->
                val terminalCallbackAccepted = AtomicBoolean(false)
                val params = MediatorParamsFactory.createInitParams(
                    context = context,
                    serverExtras = serverExtras,
                    testMode = testMode,
                    listener = object : CloudXMediatorInitListener {
                        override fun onInitializationFailed(error: CloudXError, extras: Bundle) {
                            complete(continuation, terminalCallbackAccepted, CXResult.Failure(error))
                        }

                        override fun onInitialized(extras: Bundle) {
                            complete(continuation, terminalCallbackAccepted, Unit.toSuccess())
                        }
                    },
                    component = mediatorName + "MediatorInitializer",
                )

                // The initializer may call the listener before this returns or later. If it calls
                // back and then throws, complete ignores the second result.
                try {
                    initializer.initialize(params)
                } catch (cancellation: CancellationException) {
                    // A CancellationException thrown by adapter code while this coroutine is still
                    // active counts as an initializer failure instead of cancelling the caller.
                    // Once the continuation is no longer active, it is rethrown.
                    if (continuation.isActive) {
                        complete(continuation, terminalCallbackAccepted, toInitializationFailure(cancellation))
                    } else {
                        throw cancellation
                    }
                } catch (error: LinkageError) {
                    complete(continuation, terminalCallbackAccepted, toInitializationFailure(error))
                } catch (error: Exception) {
                    complete(continuation, terminalCallbackAccepted, toInitializationFailure(error))
                }
            }
        }

        // Reading the property runs adapter code, so a throw here ends the call as a failure
        // before any thread switch.
        val initThreadRequirement = try {
            initializer.initThreadRequirement
        } catch (error: LinkageError) {
            return toInitializationFailure(error)
        } catch (error: Exception) {
            return toInitializationFailure(error)
        }

        // For any value other than MAIN or BACKGROUND, the block runs in the caller's current
        // context.
        return when (initThreadRequirement) {
            CloudXMediatorThreadRequirement.MAIN -> withMainContext { block() }
            CloudXMediatorThreadRequirement.BACKGROUND -> withIOContext { block() }
            else -> block()
        }
    }

    // Only the first terminal callback resumes the continuation.
    private fun complete(
        continuation: CancellableContinuation<CXResult<Unit>>,
        terminalCallbackAccepted: AtomicBoolean,
        result: CXResult<Unit>,
    ) {
        // isActive skips continuations already cancelled (for example, by the hard timeout).
        // compareAndSet lets only one of several racing callbacks resume.
        if (continuation.isActive && terminalCallbackAccepted.compareAndSet(false, true)) {
            continuation.resume(result)
        }
    }

    /**
     * With a null initializer, this logs an error and returns early, so neither a MediatorInit
     * metric nor an error event is tracked for that mediator.
     */
    internal suspend fun initializeModule(
        context: Context,
        config: Config.Mediator,
        initializer: CloudXMediatorInitializer?,
        testMode: Boolean,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
    ) {
        val mediatorName = config.mediatorName
        if (initializer == null) {
            val error = CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError(
                "No initializer found for $mediatorName mediator",
            )
            logger.e(error.message)
            return
        }

        // Start timestamp in uptime milliseconds, used for the duration below.
        val seconds = timeProvider.uptimeMillis()
        logger.i("Initializing mediator for $mediatorName (hardTimeoutMs=${config.hardInitTimeoutMs ?: "none"})")

        val initialize: suspend () -> CXResult<Unit> = {
            awaitInitialization(
                initializer = initializer,
                context = context,
                serverExtras = config.initData,
                testMode = testMode,
                mediatorName = mediatorName,
            )
        }
        // A null timeout waits indefinitely. Otherwise withTimeoutOrNull cancels the wait and
        // yields null, which is mapped to a failure: with hardInitTimeoutMs=5000 and a listener
        // that never fires, the result is "… timed out after 5000ms". The adapter itself is not
        // stopped; its late callback is dropped by complete.
        val result = when (val timeoutMs = config.hardInitTimeoutMs) {
            null -> initialize()
            else -> withTimeoutOrNull(timeoutMs) { initialize() }
                ?: CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError(
                    "$mediatorName mediator initialization timed out after ${timeoutMs}ms",
                ).toFailure()
        }

        when (result) {
            is CXResult.Success -> logger.i("Initialized mediator for $mediatorName")
            is CXResult.Failure -> logger.e(
                "Failed to initialize mediator for $mediatorName: ${result.error.formattedMessage}",
                result.error.cause,
            )
        }

        // Includes any time spent waiting out the timeout: a start at 1000 and an end at 6000 give
        // 5000.
        val duration: Long = timeProvider.uptimeMillis() - seconds
        // Without metadata, the version fields are reported as null.
        val metadata: MediatorMetadata? = metadataResolver.metadataFor(mediatorName)
        val error = (result as? CXResult.Failure)?.error
        metricsTelemetryTracker.track(
            TelemetryMetric.MediatorInit(
                mediatorName = mediatorName,
                duration = duration,
                error = error?.toTelemetryError(),
                mediatorVersion = metadata?.mediatorVersion,
                mediatorSdkVersion = metadata?.mediatorSdkVersion,
                minimumSdkVersion = metadata?.minimumSdkVersion,
                mediatorApiVersion = metadata?.mediatorApiVersion,
            )
        )
        // Only failures produce an error event, and the stack trace is attached only when the
        // error carries a cause.
        error?.let { error ->
            val message = "Mediator initialization failed: $mediatorName - ${error.formattedMessage}"
            eventTelemetryTracker.trackError(message, error.cause?.stackTraceToString())
        }
    }

    /**
     * Falls back to the exception's simple class name when the message is null. For example, a
     * NoClassDefFoundError without a message gives "Mediator initializer threw:
     * NoClassDefFoundError".
     */
    internal fun toInitializationFailure(error: Throwable): CXResult<Unit> {
        return CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError(
            "Mediator initializer threw: ${error.message ?: error.javaClass.simpleName}",
            error,
        ).toFailure()
    }

    suspend fun resolveAndInitialize(
        context: Context,
        configuredMediators: List<Config.Mediator>,
        testMode: Boolean,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
    ): MediatorFactories {
        // The "cloudx" entry is skipped for both resolution and initialization.
        val mediators = configuredMediators.filter { it.mediatorName != "cloudx" }
        // The LinkedHashSet drops duplicate names while keeping config order for resolution. A
        // duplicated config entry is still initialized once per entry below.
        val mediatorFactories = withContext(resolverDispatcher) {
            factoryResolver.resolveMediatorFactories(
                mediators.mapTo(LinkedHashSet()) { it.mediatorName },
                metricsTelemetryTracker,
            )
        }
        // Timing starts after resolution, so MediatorInitAll excludes resolver time.
        val startedAt = timeProvider.uptimeMillis()
        // Number of resolved initializers that belong to a configured mediator.
        val resolvedCount = mediatorFactories.initializers.keys.count { name ->
            mediators.any { it.mediatorName == name }
        }

        // coroutineScope returns only when every async finishes. If one throws, its siblings are
        // cancelled and the exception propagates, so the MediatorInitAll metric is skipped.
        coroutineScope {
            mediators
                .map { mediator ->
                    async {
                        initializeModule(
                            context = context,
                            config = mediator,
                            initializer = mediatorFactories.initializers[mediator.mediatorName],
                            testMode = testMode,
                            metricsTelemetryTracker = metricsTelemetryTracker,
                            eventTelemetryTracker = eventTelemetryTracker,
                        )
                        Unit
                    }
                }
                .awaitAll()
            Unit
        }

        val duration = timeProvider.uptimeMillis() - startedAt
        metricsTelemetryTracker.track(
            TelemetryMetric.MediatorInitAll(
                duration = duration,
                mediatorCount = resolvedCount,
            )
        )

        // Returned whole, including factories for mediators whose initialization failed.
        return mediatorFactories
    }
}
