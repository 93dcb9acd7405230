package com.moloco.sdk.internal.error.crash.delivery

/**
 * Delivers every pending report, or retries delivery of a stored report by id; source names the
 * caller.
 */
interface CrashDeliveryService {
    suspend fun deliver(source: String): List<DeliveryOutcome>

    suspend fun retryDelivery(reportId: Long, source: String): DeliveryOutcome
}
