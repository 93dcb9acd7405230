package com.moloco.sdk.internal.error.crash.data

import com.moloco.sdk.internal.error.crash.model.CrashReport
import com.moloco.sdk.internal.error.crash.model.CrashReportData

/**
 * Interface to interact with a data layer persisting crash reports.
 */
interface CrashReportDataSource {
    /**
     * Inserts a new crash report to data layer and returns its unique identifier.
     *
     * @param report The crash report to store.
     * @param crashAppVersion The app version associated with the crash.
     * @param reportingUrl The destination endpoint for this crash.
     * @param crashTimestamp Timestamp (ms) corresponding to when the app crash occurred.
     * @return The unique identifier (ID) of the stored crash report.
     */
    fun insertReport(report: CrashReport, crashAppVersion: String, reportingUrl: String, crashTimestamp: Long): Long?

    /**
     * Retrieves a crash report by its unique identifier (ID).
     *
     * @param reportId The unique identifier (ID) of the crash report to retrieve.
     */
    suspend fun getReportById(reportId: Long): CrashReportData?

    /**
     * Retrieves all crash reports that are pending and ready for sending.
     *
     * @param nowMillis Used to determine eligibility for sending.
     */
    suspend fun getPendingReports(nowMillis: Long): List<CrashReportData>

    /**
     * Increments the send attempt count for a given crash report.
     *
     * @param reportId The ID of the report to update.
     */
    suspend fun incrementAttemptCount(reportId: Long)

    /**
     * Updates the earliest time (`notBeforeMillis`) a report can be sent.
     *
     * @param reportId The ID of the report to update.
     * @param notBeforeMillis The new earliest time to retry sending the report.
     */
    suspend fun updateNotBefore(reportId: Long, notBeforeMillis: Long)

    /**
     * Deletes a crash report by its ID.
     *
     * @param reportId The ID of the report to delete.
     */
    suspend fun deleteReport(reportId: Long)
}
