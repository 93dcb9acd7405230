/*
 * Converts the server crash-reporting config into effective limits. Each limit uses the config
 * value, clamped to a fixed range, only when its overridden flag is set; otherwise it keeps the
 * default.
 */
package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.ConfigSnapshot2.CrashReportingConfig

/**
 * When the flag is disabled, fallback is returned without clamping. When it is enabled, value is
 * clamped, so 0 with 1..200 gives 1 and 500 gives 200.
 */
internal fun pickValue(enabled: Boolean, value: Int, fallback: Int, range: IntRange): Int {
    return when {
        enabled.not() -> fallback
        else -> value.coerceIn(range)
    }
}

internal fun CrashReportingConfig.toTunables(): CrashReportingTunables {
    val defaults = CrashReportingTunables.getDefault()
    // Report TTL is picked in days and then scaled to milliseconds as a Long. The 10-day default
    // converts back to 10 days, and an override of 120 days clamps to 90, giving 7,776,000,000 ms.
    return CrashReportingTunables(
        maxStoredReports = pickValue(
            storedReportsOverridden,
            storedReportsLimit,
            defaults.maxStoredReports,
            1..200,
        ),
        maxDeliveryAttempts = pickValue(
            deliveryAttemptsOverridden,
            deliveryAttemptsLimit,
            defaults.maxDeliveryAttempts,
            1..50,
        ),
        reportTtlMs = pickValue(
            reportTtlOverridden,
            reportTtlDays,
            (defaults.reportTtlMs / (24L * 60 * 60 * 1000)).toInt(),
            1..90,
        ) * 24L * 60 * 60 * 1000,
        maxAnrsPerScan = pickValue(
            anrsPerScanOverridden,
            anrsPerScanLimit,
            defaults.maxAnrsPerScan,
            1..16,
        ),
        maxThreadsPerAnr = pickValue(
            threadsPerAnrOverridden,
            threadsPerAnrLimit,
            defaults.maxThreadsPerAnr,
            1..250,
        ),
        maxFramesPerStack = pickValue(
            framesPerStackOverridden,
            framesPerStackLimit,
            defaults.maxFramesPerStack,
            1..250,
        ),
        maxCauseChainDepth = pickValue(
            causeChainOverridden,
            causeChainLimit,
            defaults.maxCauseChainDepth,
            1..20,
        ),
    )
}
