package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects log entries into a local ring buffer and flushes them to [endpointUrl] on a
 * configurable interval.
 */
internal class RemoteLogTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    @Volatile private var configPayload: String,
    private val endpointUrl: String,
    private val api: RemoteLogTelemetryApi,
    private val config: TelemetryLogsConfig = TelemetryLogsConfig(),
    private val trustedClock: TrustedClock,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("RemoteLogTelemetryTracker"),
) {
    private val logger = CXLogger.forComponent("RemoteLogTelemetryTracker")

    private val queue = ArrayDeque<JSONObject>()
    @Volatile
    private var sendJob: Job? = null

    /**
     * Takes all currently buffered entries and posts them as a single logs array.
     * Only draining the buffer is synchronized; the network call runs outside the lock.
     */
    internal suspend fun flush() {
        val batchToSend: List<JSONObject>
        synchronized(this) {
            batchToSend = queue.toList()
            queue.clear()
        }

        // An empty buffer sends no request, so idle intervals cost no network traffic.
        if (batchToSend.isEmpty()) return

        val body = JSONObject().apply {
            put("sdk", sdkBlockProvider.create().toJson())
            // Read once per flush; updatePayload() may change it between flushes, and an empty
            // payload is left out of the body.
            if (configPayload.isNotEmpty()) {
                put("configTelemetryPayload", configPayload)
            }
            put("logs", JSONArray().apply { batchToSend.forEach { put(it) } })
        }

        logger.d("Flushing ${batchToSend.size} remote log entries")

        // A failed post is only logged; the drained entries are not re-queued, so that batch is
        // dropped.
        val result = api.post(endpointUrl, body)

        when (result) {
            is CXResult.Success -> logger.d("Successfully sent ${batchToSend.size} log entries")
            is CXResult.Failure -> {
                logger.w("Remote log send failed: ${result.error.formattedMessage}")
            }
        }
    }

    /**
     * Starts the periodic flush timer.
     */
    fun start() {
        if (sendJob != null) return

        logger.d("Starting remote log tracker (interval=${config.flushIntervalSeconds}s, maxQueue=${config.maxBufferSize})")

        sendJob = scope.launch {
            while (isActive) {
                // The first flush happens one full interval after start(), not immediately.
                delay(config.flushIntervalSeconds.toDuration(DurationUnit.SECONDS))
                flush()
            }
        }
    }

    /**
     * Stops the periodic flush timer and sends any remaining buffered entries.
     */
    fun stop() {
        sendJob?.cancel()
        // Clearing the job lets a later start() launch a new timer.
        sendJob = null

        // Runs the final flush on the same scope, so it only happens if that scope is still
        // active.
        scope.launch { flush() }
    }

    /**
     * Buffers a log entry, dropping the oldest one when the buffer is full.
     *
     * @param level The log level
     * @param message The log message
     * @param timestamp Epoch milliseconds when the log occurred on the device
     * @param throwable Optional throwable stack trace
     */
    fun trackLogEntry(
        level: String,
        message: String,
        timestamp: Long,
        throwable: String? = null,
    ) {
        val entry = JSONObject().apply {
            put("header", newTelemetryHeader(randomUUID(), timestamp, trustedClock.now()))
            put("level", level)
            put("message", message)
            throwable?.let { put("throwable", it) }
        }

        // Locks on this, the same monitor flush() drains under, so an entry is either in the
        // drained batch or stays for the next flush, never lost between copy and clear.
        synchronized(this) {
            // coerceAtLeast(1) keeps a zero or negative maxBufferSize from emptying the buffer on
            // every add; the new entry is always kept, so at most one entry is buffered in that
            // case.
            if (queue.size >= config.maxBufferSize.coerceAtLeast(1)) {
                queue.removeFirst()
            }
            queue.addLast(entry)
        }
    }

    /**
     * Replaces the config payload sent with each flush.
     */
    fun updatePayload(configPayload: String) {
        this.configPayload = configPayload
    }
}
