// Stand-in for the Moloco SDK's remote config snapshot: only the crash reporting parts.
package com.moloco.sdk

import com.moloco.sdk.internal.configs.ReportingConfig

class ConfigSnapshot2(
    val reportingConfig: ReportingConfig? = null,
    val crashReportingConfig: CrashReportingConfig? = null,
    val strings: Map<String, String> = emptyMap(),
) {
    /** Crash reporting limits; each limit applies only when its flag is set. */
    data class CrashReportingConfig(
        val storedReportsOverridden: Boolean = false,
        val storedReportsLimit: Int = 0,
        val deliveryAttemptsOverridden: Boolean = false,
        val deliveryAttemptsLimit: Int = 0,
        val reportTtlOverridden: Boolean = false,
        val reportTtlDays: Int = 0,
        val anrsPerScanOverridden: Boolean = false,
        val anrsPerScanLimit: Int = 0,
        val threadsPerAnrOverridden: Boolean = false,
        val threadsPerAnrLimit: Int = 0,
        val framesPerStackOverridden: Boolean = false,
        val framesPerStackLimit: Int = 0,
        val causeChainOverridden: Boolean = false,
        val causeChainLimit: Int = 0,
    )
}
