package com.moloco.sdk.internal.error.crash;

import com.moloco.sdk.internal.configs.ReportingConfig;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Crash reporting contract: recordCrash stores a crash, and sendCrashReports is a Kotlin suspend
 * function that delivers the pending ones.
 */
public interface CrashReporter {
    /**
     * Attempts to send all the pending crash reports.
     */
    Object sendCrashReports(ReportingConfig config, Continuation<? super Unit> continuation);

    /**
     * Records a crash caused by the given throwable.
     */
    public void recordCrash(Throwable throwable);
}
