package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.Schedulers
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Dedicated coroutine scope for crash reporting.
 *
 * Provides a [SupervisorJob]-backed scope on the IO dispatcher for all crash-reporting
 * work.
 */
object CrashReportingScopes {
    /**
     * Global safety-net handler for any exception that escapes a coroutine
     * without being caught by its own try/catch.
     *
     * The handler logs it and records a step="coroutine_handler" metric.
     */
    private val exceptionHandler: CoroutineExceptionHandler =
        ScopeExceptionHandler(CoroutineExceptionHandler)

    /** Shared scope for crash-reporting coroutines. */
    val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() +
            Schedulers.io +
            exceptionHandler,
    )

    // -----------------------------------------------------------------------

    /** Custom handler for all exceptions in the crash-reporting scope. */
    private class ScopeExceptionHandler(key: CoroutineExceptionHandler.Key) :
        CoroutineExceptionHandler,
        AbstractCoroutineContextElement(key) {
        // Runs for exceptions that escape a crash-reporting coroutine; with SupervisorJob, sibling
        // coroutines and the scope keep running afterwards.
        override fun handleException(
            context: CoroutineContext,
            exception: Throwable,
        ) {
            // Logging and metric recording are both guarded so the handler itself can never
            // rethrow.
            runCatching {
                MolocoLogger.error(
                    "CrashReportingScopes",
                    "Uncaught exception in crash-reporting scope",
                    exception,
                )
                // A new metrics wrapper is built per exception over the shared MetricsRecorder
                // instance instead of holding one in the object.
                CrashReportingMetrics(MetricsRecorder.instance)
                    .recordInternalError(step = "coroutine_handler")
            }
            // Swallow — crash-reporting errors must not interfere with app.
        }
    }
}
