/*
 * Turns crash report delivery requests into one-time WorkManager jobs. Each job carries the stored
 * row id and event id, waits for a connected network, and backs off exponentially when it retries.
 * Every event id maps to one unique work name, so the existing-work policy decides what happens
 * when work for that event is already queued: enqueue appends or replaces, while acknowledge and
 * pollNext keep what is there. pollNext schedules each pending report from the repository with the
 * time left until its not-before mark. Enqueue errors are logged and swallowed, so callers never
 * see them.
 */
package com.moloco.sdk.internal.error.crash.delivery

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.error.crash.data.CrashReportDataSource
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentTransport
import java.util.concurrent.TimeUnit

/**
 * Enqueues crash report delivery as unique WorkManager work per event id through
 * [PersistentTransport]. The clock is [nowMillis], so it can be replaced.
 */
internal class CrashReportDeliveryScheduler(
    val persistentWorker: PersistentTransport,
    val repository: CrashReportDataSource,
    val nowMillis: () -> Long = { System.currentTimeMillis() },
) : CrashReportQueue {

    // Used by the worker to defer a report. APPEND_OR_REPLACE chains the new request after any
    // unfinished work of the same name, and replaces that work if it has failed or been cancelled.
    override fun enqueue(
        rowId: Long,
        eventId: String,
        delayMs: Long,
    ) {
        enqueueWork(
            rowId = rowId,
            eventId = eventId,
            delayMs = delayMs,
            policy = ExistingWorkPolicy.APPEND_OR_REPLACE,
        )
    }

    // Asks for immediate delivery, but KEEP makes this a no-op whenever work for the event is
    // already queued or running.
    override fun acknowledge(
        rowId: Long,
        eventId: String,
    ) {
        enqueueWork(
            rowId = rowId,
            eventId = eventId,
            delayMs = 0L,
            policy = ExistingWorkPolicy.KEEP,
        )
    }

    // Two requests with the same event id share this name, which is what makes the policies act
    // per event.
    fun uniqueWorkName(eventId: String) = "moloco_crash_report_$eventId"

    fun enqueueWork(
        rowId: Long,
        eventId: String,
        delayMs: Long,
        policy: ExistingWorkPolicy,
    ) {
        try {
            // These keys hold the same strings as the worker's RowId and EventId constants. If
            // they differed, the worker would read -1 and null and finish with success without
            // sending anything.
            val inputData =
                Data.Builder()
                    .putLong(RowId, rowId)
                    .putString(EventId, eventId)
                    .build()
            val requestEdit =
                OneTimeWorkRequest.Builder(CrashReportUploadWorker::class.java)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        WM_MIN_BACKOFF_MS,
                        TimeUnit.MILLISECONDS,
                    )
                    .setInputData(inputData)
            // A zero or negative delay sets no initial delay, so the job runs as soon as the
            // network constraint is met.
            if (delayMs > 0L) requestEdit.setInitialDelay(delayMs, TimeUnit.MILLISECONDS)

            val request = requestEdit.build()

            persistentWorker.enqueueUnique(
                name = uniqueWorkName(eventId),
                policy = policy,
                request = request,
            )
        } catch (t: Throwable) {
            MolocoLogger.error(TAG, "Failed to enqueue crash report delivery", t)
        }
    }

    /** Re-enqueues pending reports; KEEP leaves already enqueued work in place. */
    override suspend fun pollNext() {
        // nowMillis is read once for the query and again for each report, so each delay is
        // measured when that report is scheduled. For example, a notBeforeMs 10,000 ms after the
        // second reading gives a 10,000 ms delay, and a mark already past is clamped to 0.
        repository.getPendingReports(nowMillis()).forEach { report ->
            val delayMs = (report.notBeforeMs - nowMillis()).coerceAtLeast(0L)
            enqueueWork(
                rowId = report.rowId,
                eventId = report.eventId,
                delayMs = delayMs,
                policy = ExistingWorkPolicy.KEEP,
            )
        }
    }

    companion object {
        // Initial exponential backoff for delivery retries.
        const val WM_MIN_BACKOFF_MS = 30_000L
        const val TAG = "CrashReportDelivery"
        const val RowId = "crash_report_row_id"
        const val EventId = "crash_report_event_id"
    }
}
