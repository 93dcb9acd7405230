package com.moloco.sdk.internal.error.crash;

import com.moloco.sdk.internal.error.crash.model.CrashMetadata;
import com.moloco.sdk.internal.error.crash.model.CrashReport;

/**
 * Interface used to create a [CrashReport].
 */
public interface CrashReportFactory {

    /**
     * Creates a [CrashReport] object from the specified [throwable] and [thread].
     */
    public CrashReport createReport(Throwable throwable, Thread thread, CrashMetadata metadata, long timestamp);
}
