package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lightweight facade for metrics collection.
 * Can be used independently from the tracker by collecting metrics in a pending queue.
 *
 * Usage:
 * 1. TelemetryMetricsCollector.getInstance().track(metric) - metrics get buffered
 * 2. When tracker is ready: collector.attachTracker(tracker)
 *    - All pending metrics are sent to tracker immediately
 *    - Future metrics are sent directly to tracker
 * 3. When tracker is stopped: collector.detachTracker()
 *    - Future metrics go back to pending queue
 */
internal class TelemetryMetricsCollector(
    private val scope: CoroutineScope = ThreadUtils.createMainScope("TelemetryMetricsCollector"),
    private val maxPendingMetrics: Int = MAX_PENDING_METRICS,
    private val liveFields: () -> LiveTelemetryFields = LiveTelemetryFields::read,
) {
    private var tracker: MetricsTelemetryTracker? = null
    /**
     * Touched only inside coroutines launched on the single scope, so every read and write of this
     * list and of tracker runs on that scope's dispatcher.
     */
    private val pendingMetrics = mutableListOf<Pair<TelemetryMetric, LiveTelemetryFields>>()
    private val logger = CXLogger.forComponent("TelemetryMetricsCollector")

    /**
     * Attach tracker to start sending metrics immediately.
     * Pending metrics are sent to tracker automatically.
     */
    fun attachTracker(metricsTelemetryTracker: MetricsTelemetryTracker) {
        // Flushing happens before tracker is set, and both run in one coroutine, so a track()
        // queued later cannot overtake the pending metrics.
        scope.launch {
            // Send all pending metrics to tracker
            pendingMetrics.forEach { (metric, fields) ->
                metricsTelemetryTracker.track(metric, fields)
            }
            pendingMetrics.clear()

            // Attach tracker for future metrics
            tracker = metricsTelemetryTracker
        }
    }

    /**
     * Detach tracker and stop sending metrics.
     * Future metrics will be queued in the pending buffer.
     *
     * Clears pending metrics by default. Pass [clearPending] = false to keep them so they're flushed
     * to the next attached tracker. Pending metrics are also bounded by [maxPendingMetrics].
     */
    fun detachTracker(clearPending: Boolean = true) {
        // Queued behind earlier track() launches, so metrics tracked before the detach still reach
        // the old tracker.
        scope.launch {
            tracker = null
            if (clearPending) {
                pendingMetrics.clear()
            }
        }
    }

    /**
     * Retire a tracker that is being stopped. Unlike [detachTracker], this does NOT clear the pending
     * queue, so queued metrics are re-sent to the next tracker by attachTracker(). It only stops +
     * flushes the retiring tracker and clears its reference if still active. The tracker is always
     * stopped even if never attached.
     */
    fun retireTracker(metricsTelemetryTracker: MetricsTelemetryTracker) {
        // Stopped synchronously, so the tracker halts even if the scope never runs the launch
        // below.
        metricsTelemetryTracker.stop() // halt immediately
        scope.launch {
            // Only clears the reference when it is still this tracker; a newer attached tracker is
            // left in place.
            if (tracker == metricsTelemetryTracker) tracker = null
            metricsTelemetryTracker.flushInBackground() // flush in the background
        }
    }

    /**
     * Track a metric event.
     * If tracker is attached, metric is sent immediately to tracker.
     * If no tracker, metric is queued in pending buffer.
     */
    fun track(metric: TelemetryMetric) {
        // Fields are read at call time, so a metric keeps the values current when it was tracked,
        // not when it is flushed.
        val fields = liveFields()
        scope.launch {
            val currentTracker = tracker
            if (currentTracker != null) {
                currentTracker.track(metric, fields)
            } else if (pendingMetrics.size < maxPendingMetrics) {
                pendingMetrics.add(metric to fields)
            } else {
                logger.w("Metrics queue full, dropping metric: ${metric.name}")
            }
        }
    }

    companion object {
        // Safety cap on the "collected before the tracker attaches" queue. The queue drains as soon as
        // a tracker attaches; once the cap is reached, new metrics are dropped rather than growing
        // without bound.
        private const val MAX_PENDING_METRICS = 100

        /**
         * Shared default instance built with the main scope, the default cap and
         * LiveTelemetryFields::read.
         */
        val instance: TelemetryMetricsCollector by lazy { TelemetryMetricsCollector() }
    }
}
