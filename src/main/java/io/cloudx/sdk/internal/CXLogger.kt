/*
 * Central logging for the SDK: each level method builds a timestamped entry whose message is
 * prefixed with the component, offers it to a shared flow, then hands it to each handler in the
 * current list. The handler list starts as just LogcatHandler and is replaced by a new list on
 * every add, remove or reset, with onAdded or onRemoved called after the swap. getMinLogLevel
 * reads its level from LogcatHandler, not from this object.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXLogger
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Internal SDK logging entry point. Dispatches entries to registered handlers and to a log flow. */
internal object CXLogger {

    private const val TAG = "CloudX"
    /**
     * Collectors that lag get up to this many buffered entries; past that the oldest are dropped,
     * so tryEmit in log never suspends.
     */
    private const val LOG_FLOW_BUFFER_CAPACITY = 64

    /**
     * Read once per forEach in log, so a handler change made during a call takes effect on the
     * next entry.
     */
    @Volatile
    private var handlers: List<CXLogHandler> = listOf(LogcatHandler)

    data class LogEntry(
        val level: CloudXLogLevel,
        val tag: String,
        val message: String,
        val throwable: Throwable? = null,
        val timestamp: Long
    )

    private val _logFlow = MutableSharedFlow<LogEntry>(
        extraBufferCapacity = LOG_FLOW_BUFFER_CAPACITY,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val logFlow: SharedFlow<LogEntry> = _logFlow.asSharedFlow()

    const val DEFAULT_COMPONENT = "SDK"

    fun d(
        component: String = DEFAULT_COMPONENT,
        message: String,
        throwable: Throwable? = null
    ) = log(CloudXLogLevel.DEBUG, component, message, throwable)

    fun i(
        component: String = DEFAULT_COMPONENT,
        message: String,
        throwable: Throwable? = null
    ) = log(CloudXLogLevel.INFO, component, message, throwable)

    fun w(
        component: String = DEFAULT_COMPONENT,
        message: String,
        throwable: Throwable? = null
    ) = log(CloudXLogLevel.WARN, component, message, throwable)

    fun e(
        component: String = DEFAULT_COMPONENT,
        message: String,
        throwable: Throwable? = null
    ) = log(CloudXLogLevel.ERROR, component, message, throwable)

    fun v(
        component: String = DEFAULT_COMPONENT,
        message: String,
        throwable: Throwable? = null
    ) = log(CloudXLogLevel.VERBOSE, component, message, throwable)

    /** Logger scoped to the given component. */
    fun forComponent(component: String): CloudXLogger = ScopedLogger(component)

    /** Logger scoped to the given component and ad unit. */
    fun forAdUnit(component: String, adUnitId: String): CloudXLogger =
        ScopedLogger(component, adUnitId)

    /** Current minimum log level, as configured on LogcatHandler. */
    fun getMinLogLevel(): CloudXLogLevel = LogcatHandler.minLevel

    /** Add a handler. */
    fun addHandler(handler: CXLogHandler) {
        handlers = handlers + handler
        handler.onAdded()
    }

    /** Remove a handler. */
    fun removeHandler(handler: CXLogHandler) {
        val previous = handlers
        handlers = handlers - handler
        // onRemoved fires only for a handler that was present; list minus removes only its first
        // occurrence, so one added twice stays once.
        if (handler in previous) handler.onRemoved()
    }

    /** Restore the default handler list (LogcatHandler only) and notify every previous handler of its removal. */
    fun resetHandlers() {
        val prev = handlers
        handlers = listOf(LogcatHandler)
        // Every previous handler, LogcatHandler included, gets onRemoved after the swap to the new
        // default list.
        prev.forEach { it.onRemoved() }
    }

    private fun log(
        level: CloudXLogLevel,
        component: String,
        message: String,
        throwable: Throwable? = null
    ) {
        // Example: component "Ads" and message "loaded" give "[Ads] loaded" under tag CloudX.
        val fullMessage = "[$component] $message"
        val entry = LogEntry(level, TAG, fullMessage, throwable, System.currentTimeMillis())
        _logFlow.tryEmit(entry)
        handlers.forEach { it.log(entry) }
    }
}
