package com.moloco.sdk.internal.error.crash

/**
 * Effective crash reporting limits. [toTunables] builds them from the crash reporting config,
 * clamping overridden values and falling back to [getDefault] otherwise.
 */
internal data class CrashReportingTunables(
    /** Maximum number of held reports. */
    val maxStoredReports: Int,
    /** Maximum number of submission attempts for a report. */
    val maxDeliveryAttempts: Int,
    /** How long a report is kept, in milliseconds. */
    val reportTtlMs: Long,
    val maxAnrsPerScan: Int,
    val maxThreadsPerAnr: Int,
    val maxFramesPerStack: Int,
    /** Deepest [Throwable.getCause] chain followed. */
    val maxCauseChainDepth: Int,
) {
    companion object {
        /**
         * Defaults used when an override flag is off. The TTL is 10 days: 10 * 24 * 60 * 60 * 1000
         * = 864,000,000 ms, written as Long so the product cannot overflow Int.
         */
        private val DEFAULT = CrashReportingTunables(
            maxStoredReports = 20,
            maxDeliveryAttempts = 10,
            reportTtlMs = 10L * 24 * 60 * 60 * 1000,
            maxAnrsPerScan = 5,
            maxThreadsPerAnr = 40,
            maxFramesPerStack = 250,
            maxCauseChainDepth = 20,
        )

        /**
         * Returns the same shared instance on every call; being a data class, callers use copy()
         * rather than mutation.
         */
        @JvmStatic
        fun getDefault(): CrashReportingTunables = DEFAULT
    }
}
