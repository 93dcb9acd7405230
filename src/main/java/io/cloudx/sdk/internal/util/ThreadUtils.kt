package io.cloudx.sdk.internal.util

import android.os.Handler
import android.os.Looper
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object ThreadUtils {

    /**
     * UI-safe dispatcher backed by [Dispatchers.Main].
     *
     * Work is dispatched to the main looper, so `withContext(MainDispatcher)`
     * may suspend even if invoked from the main thread.
     */
    val MainDispatcher: CoroutineDispatcher = Dispatchers.Main

    /**
     * **Advanced / performance dispatcher - use with caution.**
     *
     * - Will NOT suspend if already on the main thread.
     * - Executes your continuation inline (same call stack) if called on main.
     * - Implemented via [Dispatchers.Main.immediate].
     *
     * **Contract:** only use if you *know* the work is safe to execute on main
     * synchronously.
     */
    val MainImmediateDispatcher: CoroutineDispatcher by lazy { Dispatchers.Main.immediate }

    /**
     * General-purpose dispatcher for disk, network, and other blocking I/O.
     */
    val IODispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Creates a coroutine scope running on IO dispatcher.
     *
     * Uses [SupervisorJob] so child coroutine failures do not cancel
     * the entire scope.
     */
    fun createIOScope(tag: String): CoroutineScope = createScope(tag, IODispatcher)

    /**
     * Creates a coroutine scope on main
     */
    fun createMainScope(tag: String): CoroutineScope = createScope(tag, MainDispatcher)

    /**
     * Creates a coroutine scope on the immediate main dispatcher
     */
    fun createMainImmediateScope(tag: String): CoroutineScope = createScope(tag, MainImmediateDispatcher)

    /**
     * Creates a coroutine scope with automatic exception logging and error tracking.
     *
     * Uses [SupervisorJob] so child coroutine failures don't cancel the entire scope.
     * Any uncaught exceptions are logged and sent to [EventTelemetryTracker.trackError].
     *
     * @param tag Identifier for logging and error tracking
     * @param dispatcher The dispatcher to use for coroutines (defaults to [MainDispatcher])
     */
    internal fun createScope(tag: String, dispatcher: CoroutineDispatcher = MainDispatcher): CoroutineScope {
        // The handler only sees exceptions from launch-style coroutines; async failures stay in
        // their Deferred.
        val handler = CoroutineExceptionHandler { _, e ->
            CXLogger.e(tag, "Uncaught coroutine exception", e)
            val message = "Uncaught coroutine exception in $tag: ${e.message ?: e::class.simpleName}"
            val devMessage = e.stackTraceToString()
            // Telemetry failures are swallowed so reporting an error can never throw from inside
            // the exception handler.
            runCatching {
                // Before the SDK instance exists, the error is only logged.
                CXSdk.instanceOrNull?.sdkContext?.eventTelemetryTracker?.trackError(
                    message = message,
                    details = devMessage,
                )
            }
        }

        // Each call builds a fresh, independent scope; the caller owns it and must cancel it to
        // stop its work.
        return CoroutineScope(SupervisorJob() + dispatcher + handler)
    }


    /**
     * Run code on main thread, synchronously if already on main.
     *
     * - If called on main, [block] executes immediately.
     * - If called off-main, the work is posted to the main looper.
     */
    fun runOnMain(block: () -> Unit) {
        // Compares loopers rather than thread names, so it is exact on any thread with or without
        // a looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            // Off-main calls return before block runs, so callers cannot rely on its effects being
            // visible on return.
            mainHandler.post { block() }
        }
    }

    /**
     * Created lazily so the Handler is built only when a post is first needed.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
}
