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
     * Retrieves a crash report by its ID, or null.
     *
     * @param reportId The ID of the report to retrieve.
     */
    Object getReportById(long reportId, Continuation<? super CrashReportEntity> continuation);

    /**
     * Increments the send attempt count for a given crash report.
     *
     * @param reportId The ID of the report to update.
     */
    Object updateAttemptCount(long reportId, Continuation<? super Unit> continuation);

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
     * Retrieves all crash reports, oldest first.
     */
    Object getAllReports(Continuation<? super List<CrashReportEntity>> continuation);

    /**
     * Returns the number of stored crash reports.
     */
    int getCount();

    /**
     * Deletes the oldest reports, at most count of them (the limit of the delete).
     */
    void setLimit(int count);

    /**
     * Deletes all reports created before the given timestamp, or that used up maxAttempts.
     * @param cutoffMillis the cutoff in millis since epoch.
     */
    Object deleteOlderThan(long cutoffMillis, int maxAttempts, Continuation<? super Integer> continuation);
}
