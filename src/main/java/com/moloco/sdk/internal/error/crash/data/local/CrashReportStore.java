/*
 * Storage contract for crash reports keyed by a long row id. Counting, saving and trimming are
 * blocking calls. Lookup, listing, attempt counting, postponing, purging and removal follow the
 * Kotlin suspend convention with a trailing `Continuation`.
 */
package com.moloco.sdk.internal.error.crash.data.local;

import com.moloco.sdk.internal.error.crash.model.CrashReportData;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface CrashReportStore {
    int count();

    Object incrementAttemptCount(long id, Continuation continuation);

    Object findReport(long id, Continuation<? super CrashReportData> continuation);

    Object getAllReports(Continuation<? super List<CrashReportData>> continuation);

    Object postponeReport(long id, long notBeforeMs, Continuation continuation);

    Object purgeExpired(long createdBeforeMs, int maxAttempts, Continuation continuation);

    Object removeReport(long id, Continuation continuation);

    /**
     * Returns a boxed `Long`, so callers must allow for null.
     */
    Long saveReport(String eventId, String reportJson, String crashAppVersion, String reportingUrl, long crashTimestampMs, long createdAtMs);

    void trimOldest(int count);
}
