package com.moloco.sdk.internal.error.crash.delivery

/**
 * Schedules report ids for delivery; enqueue delays an id by delayMs.
 */
interface CrashReportQueue {
    fun acknowledge(rowId: Long, eventId: String)

    fun enqueue(rowId: Long, eventId: String, delayMs: Long)

    /**
     * Re-enqueues the pending reports.
     */
    suspend fun pollNext()
}
