package com.moloco.sdk.internal.error.crash.data.local;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Data access for the crash_reports table. Methods returning Object that take a Continuation are
 * Kotlin suspend functions.
 */
public interface CrashReportDao {

    /**
     * Inserts a new crash report into the database.
     *
     * @param report The crash report entity to be inserted.
     * @return The unique ID of the inserted crash report.
     */
    long insertReport(CrashReportEntity report);

    /**
     * Retrieves all crash reports that are pending and ready to be sent.
     *
     * @param nowMillis The current time in milliseconds since epoch.
     */
    Object getPendingReports(long nowMillis, Continuation<? super List<CrashReportWithMetadata>> continuation);

    /**
     * Updates the send attempt count for a given crash report.
     *
     * @param reportId The ID of the report to update.
     * @param newCount The new attempt count to set for the report.
     */
    Object updateAttemptCount(long reportId, int newCount, Continuation<? super Unit> continuation);

    /**
     * Updates the earliest time (`notBeforeMillis`) a report can be sent.
     *
     * @param reportId The ID of the report to update.
     * @param notBeforeMillis The new earliest time to send the report.
     */
    Object updateNotBefore(long reportId, long notBeforeMillis, Continuation<? super Unit> continuation);

    /**
     * Deletes a crash report by its ID.
     *
     * @param reportId The ID of the report to delete.
     */
    Object deleteById(long reportId, Continuation<? super Unit> continuation);

    /**
     * Deletes all crash reports.
     */
    Object deleteAll(Continuation<? super Unit> continuation);

    /**
     * Returns the number of stored crash reports.
     */
    int getCount();

    /**
     * Limits how many reports are kept, using keep as the count.
     */
    void setLimit(int keep);

    /**
     * Deletes all reports created before the given timestamp.
     * @param cutoffMillis the cutoff in millis since epoch.
     */
    Object deleteOlderThan(long cutoffMillis, Continuation<? super Unit> continuation);
}
