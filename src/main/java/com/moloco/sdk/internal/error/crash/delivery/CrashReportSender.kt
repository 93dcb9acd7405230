package com.moloco.sdk.internal.error.crash.delivery

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.error.crash.CrashReportingTunables
import com.moloco.sdk.internal.error.crash.data.CrashReportDataSource
import com.moloco.sdk.internal.error.crash.data.network.CrashReportUploader
import com.moloco.sdk.internal.error.crash.data.network.UploadResult
import com.moloco.sdk.internal.error.crash.model.CrashIdGenerator
import com.moloco.sdk.internal.error.crash.model.CrashReportData
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Coordinates delivery of pending crashreport rows to the network. Delivery policy
 * (expiry, abandon-after-N-attempts, `crashFromOlderAppVersion` labelling) is
 * decided here. The upload itself is delegated to a [CrashReportUploader];
 * storage access is delegated to a [CrashReportDataSource].
 *
 * All time-dependent decisions read wall-clock milliseconds via [nowMillis];
 * the default reads `System.currentTimeMillis`.
 *
 * [currentAppVersionProvider] is a lambda so each flush reads the installed version.
 */
@Suppress("TooManyFunctions")
internal class CrashReportSender(
    private val repository: CrashReportDataSource,
    private val networkDataSource: CrashReportUploader,
    private val currentAppVersionProvider: () -> String,
    // Default reads the current wall-clock time on every call.
    private val nowMillis: () -> Long = System::currentTimeMillis,
    /**
     * Returns `true` when the SDK believes the device is online and a delivery
     * attempt is likely to succeed. Defaults to `true`. Kept as a lambda (not a
     * fixed Boolean) so each [deliverReport] reads connectivity at delivery
     * time.
     */
    private val isNetworkAvailable: () -> Boolean = { true },
    /**
     * Delivery tunables (attempt cap, report TTL), read once per [skipReason]
     * call so a tunable change is observed consistently within a single call.
     */
    private val tunables: () -> CrashReportingTunables = { CrashReportingTunables.getDefault() },
    /**
     * Hook fired after a delivery attempt with its outcome and the caller's
     * [source].
     */
    private val outcomeListener: (DeliveryOutcome, String) -> Unit = { _, _ -> },
) : CrashDeliveryService {

    /**
     * Delivers every pending report, pausing between reports and stopping early
     * once a report is rate limited.
     */
    override suspend fun deliver(
        source: String,
    ): List<DeliveryOutcome> {
        val reports = repository.getPendingReports(nowMillis())
        val outcomes = mutableListOf<DeliveryOutcome>()
        var pendingRateLimit: DeliveryOutcome.Retry? = null
        for ((index, report) in reports.withIndex()) {
            val outcome = retryDelivery(
                reportId = report.id,
                source = source,
            )
            outcomes.add(outcome)
            // Only a Retry carrying notBeforeMs stops the loop; an offline deferral or network
            // failure has a null notBeforeMs and lets the remaining reports be tried.
            if (outcome is DeliveryOutcome.Retry && outcome.notBeforeMs != null) {
                pendingRateLimit = outcome
                break
            }
            // No pause after the last report; with N reports the loop waits at most (N - 1) × 100
            // ms.
            if (index < reports.lastIndex) {
                delay(100L)
            }
        }
        pendingRateLimit?.let {
            MolocoLogger.info(
                TAG,
                "sendAllPending stopped early — rate limited (notBeforeMs=${it.notBeforeMs})",
            )
        }
        return outcomes
    }

    override suspend fun retryDelivery(
        reportId: Long,
        source: String,
    ): DeliveryOutcome {
        val outcome = deliverReport(
            reportId = reportId,
        )
        // The listener sees every outcome, including drops for missing, skipped or rejected
        // reports.
        outcomeListener(outcome, source)
        return outcome
    }

    internal suspend fun deliverReport(
        reportId: Long,
    ): DeliveryOutcome {
        // A single timestamp drives the skip checks, the rate-limit comparison, the new payload id
        // and the next notBefore, so they agree within one attempt.
        val now = nowMillis()
        val report = repository.getReportById(reportId)
            ?: return DeliveryOutcome.Dropped(reason = "missing")

        // Skip checks run before the notBeforeMs check, so an expired or exhausted row is deleted
        // even while it is still rate limited.
        skipReason(report, now)?.let { reason ->
            repository.deleteReport(report.id)
            return DeliveryOutcome.Dropped(reason = reason)
        }

        // A rate-limited row returns before the offline check and before any upload, so waiting
        // out notBeforeMs never consumes an attempt.
        if (report.notBeforeMs > now) {
            return DeliveryOutcome.Retry(notBeforeMs = report.notBeforeMs)
        }

        // Defer the attempt when the device is offline, leaving the
        // attempt count intact.
        if (runCatching { isNetworkAvailable() }.getOrDefault(true).not()) {
            MolocoLogger.info(
                TAG,
                "Offline — deferring crash report delivery (no attempt consumed)",
            )
            return DeliveryOutcome.Retry(notBeforeMs = null)
        }

        // Build the payload at delivery time with a fresh id.
        val payload = CrashIdGenerator.buildPayload(
            kind = report.kind,
            newId = CrashIdGenerator.newId(now),
            json = patchAppVersionMismatch(report),
        )

        return when (val result = networkDataSource.upload(report.url, payload)) {
            is UploadResult.Success -> {
                repository.deleteReport(report.id)
                DeliveryOutcome.Success
            }
            is UploadResult.RetryAfter -> {
                // Falls back to a one-minute delay when the server supplies none.
                val notBefore = (result.delayMs ?: 60_000L) + now
                repository.updateNotBefore(report.id, notBefore)
                DeliveryOutcome.Retry(notBeforeMs = notBefore)
            }
            is UploadResult.HttpError -> {
                repository.deleteReport(report.id)
                DeliveryOutcome.Dropped(reason = "api_error")
            }
            is UploadResult.NetworkFailure -> {
                // Only a network failure counts toward maxDeliveryAttempts; once attemptCount
                // reaches the cap, skipReason drops the row on the next pass.
                repository.incrementAttemptCount(report.id)
                DeliveryOutcome.Retry(notBeforeMs = null)
            }
        }
    }

    /**
     * If the installed app version differs from the one captured at crash time,
     * inserts `appVersionMismatch: true` into the report's `tags` and the
     * original version string into `extra.crashFromOlderAppVersion`. Leaves
     * matching reports untouched.
     */
    private fun patchAppVersionMismatch(report: CrashReportData): String {
        val currentVersion = currentAppVersionProvider()
        // An empty installed version is treated as unknown, so no mismatch is reported.
        if (currentVersion.isEmpty() || currentVersion == report.appVersion) {
            return report.json
        }
        return try {
            val rootPatched = Json.parseToJsonElement(report.json)
                .jsonObject
                .toMutableMap()

            // A missing tags or extra object starts empty; other keys already in them are kept and
            // only the added key is overwritten.
            val tags = rootPatched["tags"]?.jsonObject
                .orEmptyObject()
                .toMutableMap()
                .apply { put("appVersionMismatch", JsonPrimitive("true")) }
            rootPatched["tags"] = JsonObject(tags)

            val extra = rootPatched["extra"]?.jsonObject
                .orEmptyObject()
                .toMutableMap()
                .apply { put("crashFromOlderAppVersion", JsonPrimitive(report.appVersion)) }
            rootPatched["extra"] = JsonObject(extra)

            // Only this rebuilt copy is uploaded; the stored row keeps its original json, so every
            // attempt patches again from it.
            JsonObject(rootPatched).toString()
        } catch (e: Exception) {
            MolocoLogger.error(
                TAG,
                "appVersionMismatch patch failed, sending unpatched report",
                e,
            )
            // Invariant: never prevent delivery because of a patch failure.
            report.json
        }
    }

    /**
     * Returns the skip reason if [report] should be dropped without a network
     * attempt, or `null` if it is eligible for delivery.
     */
    private fun skipReason(
        report: CrashReportData,
        now: Long,
    ): String? {
        val config = tunables()
        return when {
            // A blank url can never be uploaded, so the row is dropped rather than counted as a
            // failed attempt.
            report.url.isBlank() -> "bad_url"
            // With maxDeliveryAttempts = 3, a row with attemptCount 3 is dropped without a further
            // attempt.
            report.attemptCount >= config.maxDeliveryAttempts -> "max_attempts"
            // With now = 100_000 and reportTtlMs = 30_000, a report created at 69_999 is expired
            // while one created at 70_000 is still sent.
            report.createdAtMs < now - config.reportTtlMs -> "expired"
            else -> null
        }
    }

    private fun JsonObject?.orEmptyObject(): JsonObject = this ?: JsonObject(emptyMap())

    companion object {
        private const val TAG = "SendPendingCrashReports"
    }
}
