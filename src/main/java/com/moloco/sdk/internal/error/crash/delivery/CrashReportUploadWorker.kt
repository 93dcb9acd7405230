/*
 * Runs one WorkManager attempt to deliver a stored crash report, named by the row id and event id
 * that the scheduler put in the work input. It first checks the delivery flag saved in
 * preferences, then gets a delivery service from the module's replaceable factory and maps its
 * outcome to a work result. A Retry outcome with a future not-before time goes back to the
 * scheduler as a new delayed request instead of using WorkManager's backoff. Any thrown error
 * counts as a failed attempt and is retried until the attempt limit.
 */
package com.moloco.sdk.internal.error.crash.delivery

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.moloco.sdk.internal.MolocoLogger

/**
 * WorkManager worker that delivers one stored crash report. Delivery outcomes map to work results:
 * success and dropped → Result.success; retry → re-enqueue with the remaining delay when a future
 * not-before time is given, otherwise Result.retry.
 */
internal class CrashReportUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = try {
        // -1 and null mark missing input; in the true branch such work ends with success and
        // delivers nothing.
        val rowId = inputData.getLong(RowId, -1L)
        val eventId = inputData.getString(EventId)

        // Gate on the last-known config flag: disabled stops the work, unknown retries later.
        when (CrashReportPreferences.isDeliveryEnabled(applicationContext)) {
            false -> {
                MolocoLogger.info(TAG, "Crash report delivery disabled by last-known config — stopping")
                // Failure ends this work, and WorkManager does not run it again.
                Result.failure()
            }
            null -> {
                MolocoLogger.info(TAG, "Crash report delivery deferred — config not yet known")
                // runAttemptCount starts at 0, so with MAX_ATTEMPTS at 10 the eleventh run, whose
                // count is 10, fails instead of retrying.
                if (runAttemptCount >= MAX_ATTEMPTS) Result.failure() else Result.retry()
            }
            true -> {
                if (rowId == -1L || eventId == null) {
                    Result.success()
                } else {
                    val service = CrashReportDeliveryModule.workerFactory(applicationContext)

                    // Success and Dropped both end the work; only Retry can lead to another
                    // attempt.
                    when (val outcome = service.retryDelivery(rowId, UploadWorkerTag)) {
                        is DeliveryOutcome.Success -> Result.success()
                        is DeliveryOutcome.Dropped -> {
                            MolocoLogger.info(TAG, "Crash report dropped: ${outcome.reason}")
                            Result.success()
                        }
                        is DeliveryOutcome.Retry -> deferredOrRetry(rowId, eventId, outcome.notBeforeMs)
                    }
                }
            }
        }
    } catch (t: Throwable) {
        MolocoLogger.error(TAG, "Crash report delivery attempt failed", t)
        if (runAttemptCount >= MAX_ATTEMPTS) Result.failure() else Result.retry()
    }

    /**
     * Example: a notBeforeMs 60,000 ms after now enqueues a 60,000 ms delay under the same unique
     * name with APPEND_OR_REPLACE, which runs after this attempt, and returns success. A null or
     * past mark returns retry, which falls back to the scheduler's 30-second exponential backoff.
     */
    fun deferredOrRetry(
        rowId: Long,
        eventId: String,
        notBeforeMs: Long?,
    ): Result {
        val now = System.currentTimeMillis()
        return if (notBeforeMs != null && notBeforeMs > now) {
            CrashReportDeliveryModule.schedulerFactory(applicationContext)
                .enqueue(rowId, eventId, notBeforeMs - now)
            Result.success()
        } else {
            Result.retry()
        }
    }

    companion object {
        // Attempts after which the worker reports failure instead of retrying.
        const val MAX_ATTEMPTS = 10
        const val TAG = "CrashReportUploadWorker"
        /**
         * These must stay equal to the scheduler's RowId and EventId strings, since those keys
         * write the input this worker reads.
         */
        const val RowId = "crash_report_row_id"
        const val EventId = "crash_report_event_id"
        const val UploadWorkerTag = "workmanager"
    }
}
