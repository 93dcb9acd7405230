/*
 * Adapts the Room DAO to the CrashReportStore interface. Reads map entities to CrashReportData,
 * and inserts build a new entity whose id, retry count and last attempt time take their defaults.
 */
package com.moloco.sdk.internal.error.crash.data.local

import com.moloco.sdk.internal.error.crash.model.CrashReportData

internal class LocalCrashDataSourceImpl(private val dao: CrashReportDao) : CrashReportStore {

    override suspend fun getAllReports(): List<CrashReportData> {
        val entities = dao.getAllReports()
        return entities.map { it.toReportModel() }
    }

    override suspend fun purgeExpired(deadline: Long, maxRetries: Int) {
        dao.deleteOlderThan(deadline, maxRetries)
    }

    override suspend fun removeReport(id: Long) {
        dao.deleteById(id)
    }

    override suspend fun incrementAttemptCount(id: Long) {
        dao.updateAttemptCount(id)
    }

    /**
     * count, trimOldest and saveReport do not suspend, so they block the calling thread; the
     * repository's insert path calls them.
     */
    override fun count(): Int {
        return dao.getCount()
    }

    override fun trimOldest(amount: Int) {
        // The amount is passed to setLimit unchanged, and the repository computes it from the
        // stored count and the configured cap.
        dao.setLimit(amount)
    }

    override fun saveReport(
        eventId: String,
        reportJson: String,
        crashAppVersion: String,
        reportingUrl: String,
        timestamp: Long,
        expiresAt: Long,
    ): Long? {
        // The id is left at 0, so Room's autoGenerate assigns a new one, and retryCount and
        // lastAttemptTime start at 0.
        val result = dao.insertReport(
            CrashReportEntity(
                eventId = eventId,
                reportJson = reportJson,
                crashAppVersion = crashAppVersion,
                reportingUrl = reportingUrl,
                timestamp = timestamp,
                expiresAt = expiresAt,
            ),
        )

        // A -1 row id from the DAO becomes null, so callers check for a single failure value.
        return if (result == -1L) {
            null
        } else {
            result
        }
    }

    override suspend fun findReport(id: Long): CrashReportData? {
        return dao.getReportById(id)?.toReportModel()
    }

    override suspend fun postponeReport(id: Long, timestamp: Long) {
        dao.updateNotBefore(id, timestamp)
    }

    /**
     * Maps the Entity to a clean internal model.
     */
    private fun CrashReportEntity.toReportModel() = CrashReportData(
        id = id,
        eventId = eventId,
        reportJson = reportJson,
        crashAppVersion = crashAppVersion,
        reportingUrl = reportingUrl,
        timestamp = timestamp,
        retryCount = retryCount,
        lastAttemptTime = lastAttemptTime,
        expiresAt = expiresAt,
    )

    companion object {
        const val BATCH_SIZE = 8
    }
}
