// Stand-in for the Moloco SDK's metric event names used by crash reporting.
package com.moloco.sdk.internal.client_metrics_data

enum class MetricEventName(val value: String) {
    MolocoCrashDetected("moloco_crash_detected"),
    MolocoAnrDetected("moloco_anr_detected"),
    CrashReportSent("crash_report_sent"),
    CrashReportingInternalError("crash_reporting_internal_error"),
    SdkFeatureEnabled("sdk_feature_enabled"),
}

enum class MetricParam(val value: String) {
    Result("result"),
    Reason("reason"),
    DeliveryPath("delivery_path"),
    Step("step"),
    Feature("feature"),
}
