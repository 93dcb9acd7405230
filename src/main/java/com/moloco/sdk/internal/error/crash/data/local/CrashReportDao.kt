package com.moloco.sdk.internal.error.crash.data.local

/**
 * Data access for the crash_reports table. The suspend functions are implemented by Room's
 * generated [CrashReportDaoImpl].
 */
internal interface CrashReportDao {

    /**
     * Inserts a new crash report into the database.
     *
     * @param report The crash report entity to be inserted.
     * @return The unique ID of the inserted crash report.
     */
    fun insertReport(report: CrashReportEntity): Long

    /**
     * Retrieves all stored crash reports, oldest first.
     */
    suspend fun getAllReports(): List<CrashReportEntity>

    /**
     * Retrieves one crash report by its ID, or null.
     */
    suspend fun getReportById(reportId: Long): CrashReportEntity?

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
     * @param notBeforeMillis The new earliest time to send the report.
     */
    suspend fun updateNotBefore(reportId: Long, notBeforeMillis: Long)

    /**
     * Deletes a crash report by its ID.
     *
     * @param reportId The ID of the report to delete.
     */
    suspend fun deleteReport(reportId: Long)

    /**
     * Returns the number of stored crash reports.
     */
    fun getCount(): Int

    /**
     * Deletes the oldest reports, at most count of them.
     */
    fun deleteOldest(count: Int)

    /**
     * Deletes all reports created before the given timestamp, or that used up maxAttempts.
     * @param cutoffMillis the cutoff in millis since epoch.
     */
    suspend fun deleteExpired(cutoffMillis: Long, maxAttempts: Int): Int
}
