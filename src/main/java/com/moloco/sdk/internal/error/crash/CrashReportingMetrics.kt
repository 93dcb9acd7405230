package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.acm.ClientMetricEvent
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.client_metrics_data.MetricEventName
import com.moloco.sdk.internal.client_metrics_data.MetricParam
import com.moloco.sdk.internal.error.crash.delivery.DeliveryOutcome

/**
 * Unified metrics surface for the crash-reporting subsystem.
 *
 * All [MetricsRecorder] calls are wrapped in [runCatching]: metric recording
 * must never crash the caller.
 */
class CrashReportingMetrics(private val metricsRecorder: MetricsRecorder) {

    // -- Metric recording helpers ---------------------------------------------

    /**
     * Record a host-app crash detected by the SDK.
     */
    fun recordCrashDetected() {
        // Failures are swallowed silently; no log is written when recording fails.
        runCatching {
            metricsRecorder.record(
                ClientMetricEvent(MetricEventName.MolocoCrashDetected.value),
            )
        }
    }

    /**
     * Record an ANR detected by the SDK.
     */
    fun recordAnrDetected() {
        runCatching {
            metricsRecorder.record(
                ClientMetricEvent(MetricEventName.MolocoAnrDetected.value),
            )
        }
    }

    /**
     * Record the outcome of a crash-report delivery attempt.
     *
     * @param outcome Terminal state from the delivery pipeline.
     * @param deliveryPath Human-readable label for the delivery path attempted.
     */
    fun recordDeliveryOutcome(outcome: DeliveryOutcome, deliveryPath: String) {
        // The whole branch, including the success log, is inside runCatching, so a logger failure
        // also cannot escape.
        runCatching {
            when (outcome) {
                is DeliveryOutcome.Success -> {
                    // Only success is logged; dropped outcomes are reported solely through the
                    // metric with their reason.
                    MolocoLogger.info(TAG, "Crash report delivered via $deliveryPath")
                    metricsRecorder.record(
                        ClientMetricEvent(MetricEventName.CrashReportSent.value)
                            .addParam(MetricParam.Result.value, "success")
                            .addParam(MetricParam.DeliveryPath.value, deliveryPath),
                    )
                }

                is DeliveryOutcome.Dropped -> {
                    // Dropped is terminal, so it is recorded as a failure of the same
                    // CrashReportSent event used for success, distinguished by the Result param.
                    metricsRecorder.record(
                        ClientMetricEvent(MetricEventName.CrashReportSent.value)
                            .addParam(MetricParam.Result.value, "failure")
                            .addParam(MetricParam.Reason.value, outcome.reason),
                    )
                }

                is DeliveryOutcome.Retry -> {
                    // No terminal metric — the next attempt will record
                    // the terminal state.
                }
            }
        }
    }

    /**
     * Record an internal crash-reporting pipeline error for a given step.
     *
     * @param step Name of the pipeline step that failed.
     */
    fun recordInternalError(step: String) {
        runCatching {
            metricsRecorder.record(
                ClientMetricEvent(MetricEventName.CrashReportingInternalError.value)
                    .addParam(MetricParam.Step.value, step),
            )
        }
    }

    /**
     * Record the result of a feature-enabled decision for crash reporting.
     *
     * Uses the canonical [MetricEventName.SdkFeatureEnabled] event.
     *
     * @param enabled true if the feature was enabled, false if disabled.
     */
    fun recordFeatureEnabled(enabled: Boolean) {
        // The disabled decision is recorded as "failure" under the shared SdkFeatureEnabled event,
        // tagged with feature "crash_reporting".
        runCatching {
            metricsRecorder.record(
                ClientMetricEvent(MetricEventName.SdkFeatureEnabled.value)
                    .addParam(MetricParam.Feature.value, "crash_reporting")
                    .addParam(MetricParam.Result.value, if (enabled) "success" else "failure"),
            )
        }
    }

    companion object {
        private const val TAG = "CrashReportingMetrics"
    }
}
