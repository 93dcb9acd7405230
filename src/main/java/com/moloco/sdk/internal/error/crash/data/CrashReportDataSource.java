package com.moloco.sdk.internal.error.crash.data;

import com.moloco.sdk.internal.error.crash.model.CrashReport;
import com.moloco.sdk.internal.error.crash.model.CrashReportData;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Interface to interact with a data layer persisting crash reports.
 */
public interface CrashReportDataSource {
    /**
     * Inserts a new crash report to data layer and returns its unique identifier.
     *
     * @param report The crash report to store.
     * @param crashAppVersion The app version associated with the crash.
     * @param reportingUrl The destination endpoint for this crash.
     * @param crashTimestamp Timestamp (ms) corresponding to when the app crash occurred.
     * @return The unique identifier (ID) of the stored crash report.
     */
    Long insertReport(CrashReport report, String crashAppVersion, String reportingUrl, long crashTimestamp);

    /**
     * Retrieves a crash report by its unique identifier (ID).
     *
     * @param reportId The unique identifier (ID) of the crash report to retrieve.
     */
    Object getReportById(long reportId, Continuation<? super CrashReportData> continuation);

    /**
     * Retrieves all crash reports that are pending and ready for sending.
     *
     * @param nowMillis Used to determine eligibility for sending.
     */
    Object getPendingReports(long nowMillis, Continuation<? super List<CrashReportData>> continuation);

    /**
     * Increments the send attempt count for a given crash report.
     *
     * @param reportId The ID of the report to update.
     */
    Object incrementAttemptCount(long reportId, Continuation<? super Unit> continuation);

    /**
     * Updates the earliest time (`notBeforeMillis`) a report can be sent.
     *
     * @param reportId The ID of the report to update.
     * @param notBeforeMillis The new earliest time to retry sending the report.
     */
    Object updateNotBefore(long reportId, long notBeforeMillis, Continuation<? super Unit> continuation);

    /**
     * Deletes a crash report by its ID.
     *
     * @param reportId The ID of the report to delete.
     */
    Object deleteReport(long reportId, Continuation<? super Unit> continuation);
}
