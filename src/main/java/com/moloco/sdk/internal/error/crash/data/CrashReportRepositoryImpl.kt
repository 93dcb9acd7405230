/*
 * Persists crash reports through a CrashReportStore and lists the ones still pending delivery. An
 * insert serializes the report, trims the store to fit a cap read from the tunables supplier, then
 * saves it. A read purges expired or over-attempted rows before listing what remains, and the
 * other methods forward by id to the store.
 */
package com.moloco.sdk.internal.error.crash.data

import com.moloco.sdk.internal.error.crash.CrashReportingTunables
import com.moloco.sdk.internal.error.crash.data.local.CrashReportStore
import com.moloco.sdk.internal.error.crash.model.CrashReport
import com.moloco.sdk.internal.error.crash.model.CrashReportData
import com.moloco.sdk.internal.error.crash.model.CrashReportSerializer

internal class CrashReportRepositoryImpl(
    private val localDataSource: CrashReportStore,
    private val tunables: () -> CrashReportingTunables,
) : CrashReportDataSource {
    override fun insertReport(
        report: CrashReport,
        crashAppVersion: String,
        reportingUrl: String,
        expiresAt: Long,
    ): Long? {
        // Any throwable from serializing, counting, trimming or saving makes the result null, the
        // same value the store gives for a failed insert.
        return try {
            val json = CrashReportSerializer.serialize(report)

            // Make room for the new report so the store never exceeds the configured maximum
            val currentCount = localDataSource.count()
            // One slot is kept free for the incoming row: 10 stored with a cap of 10 gives 1 to
            // trim, while 3 stored gives -6 and nothing is trimmed.
            val toDelete = currentCount - tunables().maxStoredReports + 1

            if (toDelete > 0) {
                localDataSource.trimOldest(toDelete)
            }

            localDataSource.saveReport(
                report.eventId,
                json,
                crashAppVersion,
                reportingUrl,
                report.timestamp * 1000,
                expiresAt,
            )
        } catch (e: Throwable) {
            null
        }
    }

    override suspend fun getPendingReports(now: Long): List<CrashReportData> {
        val currentTunables = tunables()
        // Tunables are read once, so the time limit and the attempt limit come from the same
        // snapshot; now 100000 with a reportTtlMs of 60000 gives a cutoff of 40000.
        localDataSource.purgeExpired(now - currentTunables.reportTtlMs, currentTunables.maxDeliveryAttempts)
        return localDataSource.getAllReports()
    }

    override suspend fun deleteReport(reportId: Long) {
        localDataSource.removeReport(reportId)
    }

    override suspend fun incrementAttemptCount(reportId: Long) {
        localDataSource.incrementAttemptCount(reportId)
    }

    override suspend fun updateNotBefore(reportId: Long, timestamp: Long) {
        localDataSource.postponeReport(reportId, timestamp)
    }

    override suspend fun getReportById(reportId: Long): CrashReportData? {
        return localDataSource.findReport(reportId)
    }
}
