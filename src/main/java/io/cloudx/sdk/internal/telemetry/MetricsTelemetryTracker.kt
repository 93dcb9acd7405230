package io.cloudx.sdk.internal.telemetry

import androidx.lifecycle.Lifecycle
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.processLifecycleEvents
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import io.cloudx.sdk.internal.wire.v2.forTelemetry
import kotlin.random.Random
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the config payload that produced this metric, or null when the metric carries none. The
 * auction's payload wins; only MethodLoad falls back to its own configPayload when auction is
 * null.
 */
internal fun TelemetryMetric.originConfigPayload(): String? = when (this) {
    is TelemetryMetric.MethodLoad -> auction?.configPayload ?: configPayload
    is TelemetryMetric.MethodShow -> auction?.configPayload
    is TelemetryMetric.BidRequest -> auction?.configPayload
    is TelemetryMetric.FillDeposited -> auction.configPayload
    is TelemetryMetric.FillAdopted -> auction.configPayload
    is TelemetryMetric.FillExpiredUncommitted -> auction.configPayload
    is TelemetryMetric.AdapterDestroyed -> auction.configPayload
    is TelemetryMetric.AdapterLoad -> auction.configPayload
    is TelemetryMetric.AdapterImpressionBeforeLoad -> auction.configPayload
    is TelemetryMetric.AdapterVisible -> auction?.configPayload
    is TelemetryMetric.AdapterClose -> auction?.configPayload
    is TelemetryMetric.AdapterError -> auction.configPayload
    is TelemetryMetric.AdExpired -> auction?.configPayload
    is TelemetryMetric.ExpiredAdReload -> auction?.configPayload
    is TelemetryMetric.ShowRecovery -> auction?.configPayload
    is TelemetryMetric.ShowStallRecovered -> auction?.configPayload
    is TelemetryMetric.CachedBidReused -> auction?.configPayload
    is TelemetryMetric.CachedBidDropped -> auction?.configPayload
    is TelemetryMetric.AppLifecycleTransition,
    is TelemetryMetric.SdkInit,
    is TelemetryMetric.CreateBanner,
    is TelemetryMetric.CreateMrec,
    is TelemetryMetric.CreateInterstitial,
    is TelemetryMetric.CreateRewarded,
    is TelemetryMetric.CreateAppOpen,
    is TelemetryMetric.CreateNative,
    is TelemetryMetric.BannerRefresh,
    is TelemetryMetric.MethodArbiter,
    is TelemetryMetric.LoadToBid,
    is TelemetryMetric.BidToAuction,
    is TelemetryMetric.SetHashedUserId,
    is TelemetryMetric.SetUserKeyValues,
    is TelemetryMetric.SetAppKeyValues,
    is TelemetryMetric.SetHasUserConsent,
    is TelemetryMetric.SetDoNotSell,
    is TelemetryMetric.LoadRejectedInflight,
    is TelemetryMetric.LoadServedCached,
    is TelemetryMetric.LoadQueuedWhileShowing,
    is TelemetryMetric.LoadRejectedConcurrency,
    is TelemetryMetric.LoadRejectedAutoRefresh,
    is TelemetryMetric.PreloadStarted,
    is TelemetryMetric.PreloadSkipped,
    is TelemetryMetric.PreloadCommitted,
    is TelemetryMetric.PreloadExpiredUnused,
    is TelemetryMetric.PreloadDisabled,
    is TelemetryMetric.SdkInitRequest,
    is TelemetryMetric.InitHostPinUsed,
    is TelemetryMetric.ArbiterRequest,
    is TelemetryMetric.AdapterInitAll,
    is TelemetryMetric.MediatorInitAll,
    is TelemetryMetric.MediatorInit,
    is TelemetryMetric.AdapterInit,
    is TelemetryMetric.AdapterInitSoftTimeout,
    is TelemetryMetric.BidTokenCollection,
    is TelemetryMetric.TokenStoreHit,
    is TelemetryMetric.TokenStoreMiss,
    is TelemetryMetric.TokenStoreStale,
    is TelemetryMetric.AdapterLoadWaitedOnInit,
    is TelemetryMetric.BidTokenCollectionAll,
    is TelemetryMetric.AdapterDiscoveryFailure,
    is TelemetryMetric.MediatorDiscoveryFailure,
    is TelemetryMetric.MediatorCompatibilityFailure,
    is TelemetryMetric.AdapterCompatibilityFailure,
    is TelemetryMetric.GlobalAdRevenueListenerError,
    is TelemetryMetric.TimeToFirstAd,
    is TelemetryMetric.RendererError,
    is TelemetryMetric.ConfigApplied,
    is TelemetryMetric.ConfigCandidateRejected,
    is TelemetryMetric.ConfigDrift,
    is TelemetryMetric.PublisherOrphaned -> null
}

/**
 * Queues metrics, applies sampling, batches, and sends them to the
 * first-party metrics URL. Fire-and-forget — never fails the caller.
 *
 * Flush triggers:
 * - When the batch interval elapses
 * - When an ad-expiry metric is tracked
 * - When the app backgrounds
 *
 * ## Request format
 *
 * ```json
 * {
 *   "sdk": {...},
 *   "configTelemetryPayload": "...",
 *   "<metricName>": [...]
 * }
 * ```
 */
internal class MetricsTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    /**
     * Default config payload for entries whose metric carries none; replaced via [updatePayload].
     */
    @Volatile private var configPayload: String,
    /**
     * Metrics endpoint; null disables tracking and flushing. Changed via [updateEndpoint].
     */
    @Volatile private var endpointUrl: String?,
    private val api: MetricsTelemetryApi,
    @Volatile private var config: TelemetryMetricsConfig = TelemetryMetricsConfig(),
    private val trustedClock: TrustedClock,
    private val random: Random = Random.Default,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("MetricsTelemetryTracker"),
    private val appLifecycleEvents: Flow<Lifecycle.Event>? = null,
    /**
     * Supplies the fields recorded onto an entry at enqueue time when [track] is given none.
     *
     * Defaults to [LiveTelemetryFields.read].
     */
    private val liveFields: () -> LiveTelemetryFields = LiveTelemetryFields::read,
) {

    private val logger = CXLogger.forComponent("MetricsTelemetryTracker")
    private val queue = ArrayDeque<QueueEntry>()
    @Volatile private var sendJob: Job? = null
    @Volatile private var lifecycleJob: Job? = null
    private val loopLock = Any()

    /** Set by [stop]; once true the tracker is dead and [updateEndpoint] must NOT restart loops. */
    private var stopped = false

    init {
        if (endpointUrl != null) startLoops()
    }

    /**
     * Tracks a new metric.
     *
     * - Skipped if the endpoint URL is null
     * - Skipped if the metric's name is not in config's metrics map
     * - Skipped if sampled out (global or per-metric rate)
     * - Queued with header for later batched delivery
     * - Critical metrics trigger an immediate flush
     */
    fun track(metric: TelemetryMetric, recordedFields: LiveTelemetryFields? = null) {
        // Read without the lock; a concurrent updateEndpoint(null) may still let one metric
        // through, which flush then holds until an endpoint returns.
        if (endpointUrl == null) return

        // Check if metric is in config
        val metricConfig = config.metrics[metric.name]
        if (metricConfig == null) {
            logger.v("Skipping ${metric.name} (not in config)")
            return
        }

        // Global sampling gate
        if (config.sampleRate < 1.0 && random.nextDouble() > config.sampleRate) {
            logger.v("Sampled out ${metric.name} (global gate)")
            return
        }

        // Per-metric sampling gate
        if (metricConfig.sampleRate < 1.0 && random.nextDouble() > metricConfig.sampleRate) {
            logger.v("Sampled out ${metric.name} (per-metric gate)")
            return
        }

        // Caller-supplied fields win; otherwise live fields are read now, so the entry reflects
        // state at track time rather than at flush time.
        val fields = recordedFields ?: liveFields()
        // timestampSentMs is taken at enqueue, not at the actual POST, so it can precede the real
        // send by up to one batch interval.
        val header = newTelemetryHeader(
            id = randomUUID(),
            timestamp = metric.timestamp,
            clientTrustedTimestamp = trustedClock.now(),
        )
        // Merge the recorded fields into the header.
        fields.putInto(header)

        // Prefer the metric's own config payload, falling back to the current default.
        val resolvedPayload = metric.originConfigPayload() ?: configPayload

        val entry = QueueEntry(header, metric, resolvedPayload)

        synchronized(this) {
            // Evict oldest if at capacity — FIFO (removeFirst)
            if (queue.size >= config.maxQueueSize.coerceAtLeast(1)) {
                val dropped = queue.removeFirst()
                logger.d("Queue full, dropped oldest metric: ${dropped.metric.name}")
            }
            queue.addLast(entry)
            logger.v("Queued ${metric.name} (queue size: ${queue.size})")
        }

        // Critical triggers flush
        if (metric is TelemetryMetric.AdExpired || (metric is TelemetryMetric.ExpiredAdReload && metric.outcome == TelemetryMetric.ExpiredAdReload.Outcome.Deferred)) {
            scope.launch { flush() }
        }
    }

    private data class QueueEntry(
        val header: JSONObject,
        val metric: TelemetryMetric,
        val configPayload: String,
    )

    /**
     * Start the periodic send loop and the background/foreground lifecycle observer.
     *
     * - App background (ON_STOP) → track a background transition and flush immediately.
     * - App foreground (ON_START) after a previous background → track a
     *   [TelemetryMetric.AppLifecycleTransition].
     *
     * When given, [appLifecycleEvents] is used instead of the process lifecycle events.
     */
    private fun startLoops() {
        synchronized(loopLock) {
            // Guards against double start: updateEndpoint can call this repeatedly, and a second
            // call while sendJob exists would launch duplicate loops. Once stopped, nothing
            // restarts.
            if (stopped || sendJob != null) return

            logger.d("Starting metrics tracker (interval=${config.sendIntervalSeconds}s, maxQueue=${config.maxQueueSize}, sampleRate=${config.sampleRate}, metrics=${config.metrics.keys})")

            // Periodic flush loop.
            sendJob = scope.launch {
                while (isActive) {
                    // The config is reread on every iteration, so updateConfig changes the
                    // interval from the next wait on. Delay comes before flush, so the first send
                    // is one full interval after start.
                    delay(config.sendIntervalSeconds.toDuration(DurationUnit.SECONDS))
                    flush()
                }
            }

            // Background/foreground observer → flush on the background edge and push an
            // AppLifecycleTransition on each edge.
            val lifecycleEvents = appLifecycleEvents ?: processLifecycleEvents()
            lifecycleJob = scope.launch {
                // Only report a foreground transition once a background has been seen,
                // so the initial ON_START is skipped.
                var sawBackground = false
                lifecycleEvents.collect { event ->
                    when (event) {
                        Lifecycle.Event.ON_START -> {
                            if (sawBackground) {
                                track(TelemetryMetric.AppLifecycleTransition(foregrounded = true))
                            }
                        }

                        Lifecycle.Event.ON_STOP -> {
                            sawBackground = true
                            // Tracked before flush is launched, so the background transition is
                            // normally in the same batch.
                            track(TelemetryMetric.AppLifecycleTransition(foregrounded = false))
                            scope.launch { flush() }
                        }

                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Flush queued metrics to the first-party metrics endpoint.
     * Groups metrics by configTelemetryPayload within the batch,
     * nesting all metrics of the same name into one array per config group.
     */
    internal suspend fun flush() {
        // When the endpoint is null, the queue is left untouched; entries wait until an endpoint
        // is set again.
        val url = endpointUrl ?: return

        val entries: List<QueueEntry>
        synchronized(this) {
            // Snapshot and clear under the same lock as track(), so an entry is never sent twice
            // or lost between copy and clear. Entries drained here are not re-queued if the POST
            // fails; they are dropped.
            entries = queue.toList()
            queue.clear()
            if (entries.isNotEmpty()) {
                logger.d("Flush started: ${entries.size} metrics in ${entries.groupBy { it.configPayload }.size} groups")
            }
        }
        if (entries.isEmpty()) return

        // Group by configTelemetryPayload within batch for array nesting;
        // each group is sent in a separate POST to the same endpoint.
        for ((payload, groupMetrics) in entries.groupBy { it.configPayload }) {
            // One JSONObject: sdk + configPayload + grouped metric arrays.
            val requestBody = JSONObject().apply {
                put("sdk", sdkBlockProvider.create().forTelemetry().toJson())
                // An empty payload omits the key rather than sending an empty string.
                if (payload.isNotEmpty()) {
                    put("configTelemetryPayload", payload)
                }
                // Group metrics by name into JSONArrays
                groupMetrics.groupBy { it.metric.name }.forEach { (metricName, metrics) ->
                    put(metricName, JSONArray().apply {
                        metrics.forEach { entry ->
                            put(entry.metric.toJson().apply {
                                // The header is attached to the metric's own JSON, so a metric
                                // field named "header" is overwritten.
                                put("header", entry.header)
                            })
                        }
                    })
                }
            }

            logger.d("Flushing ${groupMetrics.size} metrics")
            when (val result = api.post(url, requestBody)) {
                is CXResult.Success -> logger.d("Successfully sent ${groupMetrics.size} metrics (first-party)")
                is CXResult.Failure -> logger.w("First-party metrics send failed: ${result.error.formattedMessage}")
            }
        }
    }

    /**
     * Fire-and-forget flush on the tracker's scope (never blocks the caller).
     */
    fun flushInBackground() {
        scope.launch { flush() }
    }

    /** Stop the send loop and lifecycle observer. */
    fun stop() {
        synchronized(loopLock) {
            // Set under loopLock so a concurrent updateEndpoint either runs fully before this or
            // sees stopped and returns. Queued entries are not flushed here.
            stopped = true
            logger.d("Stopping metrics tracker")
            sendJob?.cancel()
            sendJob = null
            lifecycleJob?.cancel()
            lifecycleJob = null
        }
    }

    /** Replaces the tracker config. */
    fun updateConfig(config: TelemetryMetricsConfig) {
        this.config = config
    }

    /**
     * Sets (or clears) the metrics endpoint.
     *
     * - `null` → metrics are dropped at [track] time and flushes send nothing.
     * - non-null → starts the loops (no-op if already running).
     *
     * Ignored once [stop] has been called.
     */
    fun updateEndpoint(endpointUrl: String?) {
        synchronized(loopLock) {
            if (stopped) return
            // Assigned before startLoops so the first periodic flush already sees the new URL.
            this.endpointUrl = endpointUrl
            if (endpointUrl != null) startLoops()
        }
    }

    /**
     * Swaps in a newly-fetched config payload. Entries already queued keep the payload they
     * were enqueued with.
     */
    fun updatePayload(configPayload: String) {
        this.configPayload = configPayload
    }
}
