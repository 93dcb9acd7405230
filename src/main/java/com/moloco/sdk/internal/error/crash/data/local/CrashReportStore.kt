package com.moloco.sdk.internal.error.crash.data.local

import com.moloco.sdk.internal.error.crash.model.CrashReportData

/**
 * Persistence operations for crash reports. The suspend functions run on a coroutine; the others
 * block.
 */
interface CrashReportStore {
    fun count(): Int

    suspend fun incrementAttemptCount(id: Long)

    suspend fun findReport(id: Long): CrashReportData?

    suspend fun getAllReports(): List<CrashReportData>

    suspend fun postponeReport(id: Long, notBeforeMs: Long)

    suspend fun purgeExpired(createdBeforeMs: Long, maxAttempts: Int)

    suspend fun removeReport(id: Long)

    /**
     * Returns the stored id, or null when nothing was stored.
     */
    fun saveReport(eventId: String, reportJson: String, crashAppVersion: String, reportingUrl: String, timestamp: Long, expiresAt: Long): Long?

    /**
     * Blocking; removes up to count of the oldest reports.
     */
    fun trimOldest(count: Int)
}
