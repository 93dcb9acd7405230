package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * CAS-guarded cleanup: runs `clearListener` and then `destroy` at most once across both, guarded
 * by the shared `destroyed` flag. Each step is run safely: a LinkageError or Exception is logged
 * and the next step still runs.
 */
internal fun destroyMediatorOnce(
    destroyed: AtomicBoolean,
    logger: CloudXLogger,
    clearListener: () -> Unit,
    destroyMediator: () -> Unit,
) {
    // Whichever caller wins the CAS runs both steps; every other caller returns at once, even
    // while the first is still running.
    if (!destroyed.compareAndSet(false, true)) return
    // Runs before destroy, and a throw here is logged without skipping destroy.
    runMediatorSafely(logger, operation = "clear listener", block = clearListener)
    runMediatorSafely(logger, operation = "destroy", block = destroyMediator)
}

/** Failure returned when an operation is attempted on a destroyed wrapper. */
private fun destroyedMediatorFailure(): CXResult.Failure =
    CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure("Mediator wrapper destroyed")

/**
 * Returns null when block completes normally. LinkageError is caught as well as Exception, so a
 * missing or mismatched class is reported as a mediator error, while other Errors still propagate.
 */
private inline fun mediatorErrorOrNull(
    operation: String,
    block: () -> Unit,
): CloudXError? = try {
    block()
    null
} catch (throwable: LinkageError) {
    throwable.toMediatorError(operation)
} catch (exception: Exception) {
    exception.toMediatorError(operation)
}

/**
 * Runs [start] and suspends until one of its callbacks settles the result. A LinkageError or
 * Exception thrown by [start] itself becomes a terminal [CXResult.Failure] instead of leaving the
 * caller suspended.
 *
 * @param operation the operation name used in the error message ("load", ...)
 * @param start receives the success and failure callbacks; only the first settle resumes the
 *   caller, even if it happens synchronously before `start` returns.
 */
private suspend fun <T> awaitMediatorResult(
    operation: String,
    start: ((T) -> Unit, (CloudXError) -> Unit) -> Unit,
): CXResult<T> =
    suspendCancellableCoroutine<CXResult<T>> { continuation ->
        // One-shot resume (CAS): later settles are ignored so the continuation is resumed only once.
        val completed = AtomicBoolean(false)
        // Can be called synchronously from inside start, before start returns; the CAS makes a
        // later callback or the catch below a no-op once a result is in.
        fun complete(result: CXResult<T>) {
            if (completed.compareAndSet(false, true)) continuation.resume(result)
        }
        try {
            start(
                { item -> complete(item.toSuccess()) },
                { error -> complete(error.toFailure()) },
            )
        } catch (throwable: LinkageError) {
            // The operation could not start; resume with the terminal failure instead of suspending forever.
            complete(throwable.toMediatorFailure(operation))
        } catch (exception: Exception) {
            // If start already settled through a callback and then threw, this complete is ignored
            // and the earlier result stands.
            complete(exception.toMediatorFailure(operation))
        }
    }

/**
 * Reads [isReady] unless the wrapper is destroyed. A LinkageError or Exception thrown by the read
 * is logged and folds to `false`.
 */
internal fun readMediatorReadiness(
    logger: CloudXLogger,
    isDestroyed: () -> Boolean,
    isReady: () -> Boolean,
): Boolean {
    // A destroyed wrapper is never ready, and isReady is not called after destroy.
    if (isDestroyed()) return false
    return try {
        isReady()
    } catch (throwable: LinkageError) {
        logger.e("Failed to read mediator readiness", throwable)
        false
    } catch (exception: Exception) {
        logger.e("Failed to read mediator readiness", exception)
        false
    }
}

/**
 * Shared `load()` flow: destroyed guard -> thread routing via [dispatchMediatorOperation] ->
 * awaited settle of [start]. Errors thrown along the way become a [CXResult.Failure]; on a
 * CancellationException the coroutine's cancellation is rethrown if it is no longer active.
 */
internal suspend fun <T> runMediatorLoad(
    isDestroyed: () -> Boolean,
    loadThreadRequirement: () -> CloudXMediatorThreadRequirement,
    start: ((T) -> Unit, (CloudXError) -> Unit) -> Unit,
): CXResult<T> {
    // Fails fast without calling loadThreadRequirement() or dispatching when already destroyed.
    if (isDestroyed()) return destroyedMediatorFailure()
    // The re-check covers a `destroy()` that raced between the entry guard above and the dispatch.
    return try {
        // Evaluated inside the try so a throwing requirement provider becomes a load failure.
        val threadRequirement = loadThreadRequirement()
        dispatchMediatorOperation(threadRequirement) {
            // Checked again on the dispatched thread, because destroy() may run between the entry
            // guard and this block.
            if (isDestroyed()) destroyedMediatorFailure() else awaitMediatorResult("load", start)
        }
    } catch (cancellation: CancellationException) {
        // Rethrows if the calling coroutine itself was cancelled; otherwise reported as a failure.
        currentCoroutineContext().ensureActive()
        // Reached only while the caller is still active, so a cancellation thrown from inside the
        // mediator or the dispatch is reported as a load failure instead of cancelling the caller.
        cancellation.toMediatorFailure("load")
    } catch (throwable: LinkageError) {
        throwable.toMediatorFailure("load")
    } catch (exception: Exception) {
        exception.toMediatorFailure("load")
    }
}

private inline fun runMediatorSafely(
    logger: CloudXLogger,
    operation: String,
    block: () -> Unit,
) {
    mediatorErrorOrNull(operation, block)?.let { error ->
        logger.e(error.formattedMessage, error.cause)
    }
}

/**
 * Shared `show()` flow: destroyed guard -> thread routing via [dispatchMediatorOperation] ->
 * [show]. Errors thrown along the way become a [CXResult.Failure].
 */
internal suspend fun runMediatorShow(
    isDestroyed: () -> Boolean,
    showThreadRequirement: () -> CloudXMediatorThreadRequirement,
    show: () -> Unit,
): CXResult<Unit> {
    if (isDestroyed()) return destroyedMediatorFailure()
    return try {
        val threadRequirement = showThreadRequirement()
        dispatchMediatorOperation(threadRequirement) {
            // Same re-check as in load: a destroy() racing the thread switch must not reach
            // show().
            if (isDestroyed()) {
                destroyedMediatorFailure()
            } else {
                show()
                // Success means only that show() returned without throwing; nothing here waits for
                // the ad to be displayed or dismissed.
                Unit.toSuccess()
            }
        }
    } catch (cancellation: CancellationException) {
        // Rethrows if the calling coroutine itself was cancelled; otherwise reported as a failure.
        currentCoroutineContext().ensureActive()
        cancellation.toMediatorFailure("show")
    } catch (throwable: LinkageError) {
        throwable.toMediatorFailure("show")
    } catch (exception: Exception) {
        exception.toMediatorFailure("show")
    }
}

/**
 * Falls back to the class name when the throwable has no message, for example "Mediator load
 * threw: NoSuchMethodError".
 */
private fun Throwable.toMediatorError(operation: String): CloudXError =
    CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toCloudXError(
        "Mediator $operation threw: ${message ?: javaClass.simpleName}",
        this,
    )

private fun Throwable.toMediatorFailure(operation: String): CXResult.Failure =
    toMediatorError(operation).toFailure()
