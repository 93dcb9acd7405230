/*
 * Forwards CXLogger entries to a telemetry tracker, filtered by a RemoteLogConfig. log() applies a
 * per-entry predicate, then the optional entry cap, then maps the level to a wire string.
 * onAdded() starts the tracker and, when a duration is set, launches a coroutine that sets the
 * shared stopped flag after that many seconds. stop(), also reached through onRemoved(), sets the
 * flag, cancels that job and stops the tracker. stopped is never reset, so once it is set no later
 * entry is forwarded.
 */
package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogHandler
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class RemoteLogHandler(
    private val config: RemoteLogConfig,
    private val remoteLogTracker: RemoteLogTelemetryTracker,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("RemoteLogHandler"),
) : CXLogHandler {

    private val logger = CXLogger.forComponent("RemoteLogHandler")
    /**
     * Counts only entries that passed shouldCollect; with maxEntries = 3, the fourth passing entry
     * raises it to 4, sets stopped and is dropped.
     */
    private val entryCount = AtomicInteger(0)

    @Volatile
    private var durationJob: Job? = null

    @Volatile
    private var stopped = false

    init {
        logger.i(
            "Created: minLevel=${config.minLevel}, " +
                    "filters=${config.messageFilters}, " +
                    "durationSeconds=${config.durationSeconds}, " +
                    "maxEntries=${config.maxEntries}"
        )
    }

    /**
     * Whether this entry should be forwarded to the remote logs collector.
     * Pure per-entry predicate. Lifecycle concerns (stop, maxEntries) live elsewhere.
     */
    private fun shouldCollect(entry: CXLogger.LogEntry): Boolean {
        if (entry.level == CloudXLogLevel.NONE) return false
        if (entry.level.priority < config.minLevel.priority) return false
        if (entry.message.contains("[RemoteLogTelemetryTracker]")) return false  // skip own pipeline logs
        if (config.messageFilters.isEmpty()) return true
        // Filters match message prefixes case-insensitively; an empty list accepts every entry
        // that passed the level checks.
        return config.messageFilters.any { entry.message.startsWith(it, ignoreCase = true) }
    }

    /**
     * VERBOSE and NONE both map to DEBUG and WARN becomes WARNING; NONE never reaches this from
     * log() because shouldCollect rejects it.
     */
    private fun toWireString(level: CloudXLogLevel): String = when (level) {
        CloudXLogLevel.VERBOSE -> "DEBUG"
        CloudXLogLevel.DEBUG -> "DEBUG"
        CloudXLogLevel.INFO -> "INFO"
        CloudXLogLevel.WARN -> "WARNING"
        CloudXLogLevel.ERROR -> "ERROR"
        CloudXLogLevel.NONE -> "DEBUG"
    }

    override fun log(entry: CXLogger.LogEntry) {
        if (stopped) return
        if (!shouldCollect(entry)) return
        // Entries are counted only after filtering, so rejected entries
        // don't consume a slot.
        config.maxEntries?.let { max ->
            if (entryCount.incrementAndGet() > max) {
                stopped = true
                return
            }
        }
        remoteLogTracker.trackLogEntry(
            level = toWireString(entry.level),
            message = entry.message,
            timestamp = entry.timestamp,
            throwable = entry.throwable?.toString(),
        )
    }

    override fun onAdded() {
        remoteLogTracker.start()
        config.durationSeconds?.let { seconds ->
            durationJob = scope.launch {
                // When the delay expires, log() drops entries, but the tracker keeps running until
                // stop() is called.
                delay(seconds.toDuration(DurationUnit.SECONDS))
                stopped = true
            }
        }
    }

    override fun onRemoved() {
        stop()
    }

    fun stop() {
        stopped = true
        // Cancelling a job that has already finished does nothing, so stop() can run more than
        // once.
        durationJob?.cancel()
        durationJob = null
        remoteLogTracker.stop()
    }
}
