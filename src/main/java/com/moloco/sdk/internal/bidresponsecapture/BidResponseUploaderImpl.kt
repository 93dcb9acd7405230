/*
 * Turns a captured bid response into a background upload. capture asks BidResponseCaptureGate for
 * a config and, if one comes back, launches uploadWithRetry on the capture scope and returns its
 * Job. The coroutine records an attempt metric, posts the response, error code and optional
 * publisher ID as JSON to the configured URL, then records success or failure. Scheduling failures
 * are logged and give null; upload errors are logged and counted as failures.
 */
package com.moloco.sdk.internal.bidresponsecapture

import com.moloco.sdk.acm.ClientMetricEvent
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.client_metrics_data.MetricEventName
import com.moloco.sdk.internal.client_metrics_data.MetricParam
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.xenoss.sdkdevkit.android.core.requestTimeout
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class BidResponseUploaderImpl(
    private val httpClient: HttpClient,
    private val gate: BidResponseCaptureGate,
    private val publisherIdProvider: () -> String?,
    private val scope: CoroutineScope = BidResponseCaptureScope.scope,
) : BidResponseCapturer {

    override fun capture(
        rawBidResponse: String?,
        errorCode: Int,
        adFormatType: AdFormatType,
        metricsRecorder: MetricsRecorder,
    ): Job? {
        // Any Throwable from the gate or from launch is logged and turned into a null return, so
        // capture does not throw to its callers.
        return try {
            val config = gate.shouldCapture(rawBidResponse) ?: return null
            // The gate only returns a config for a non-blank response, so this null branch only
            // gives the compiler a non-null String.
            val bidResponse = rawBidResponse ?: return null

            scope.launch {
                uploadWithRetry(
                    config = config,
                    rawBidResponse = bidResponse,
                    errorCode = errorCode,
                    adFormatType = adFormatType,
                    metricsRecorder = metricsRecorder,
                )
            }
        } catch (e: Throwable) {
            MolocoLogger.error("BidResponseUploader", "Failed to schedule bid response upload", e)
            null
        }
    }

    private suspend fun uploadWithRetry(
        config: BidResponseCaptureConfig,
        rawBidResponse: String,
        errorCode: Int,
        adFormatType: AdFormatType,
        metricsRecorder: MetricsRecorder,
    ) {
        // Recorded before the body is built, so each launched upload counts as one attempt even if
        // encoding or the POST throws.
        recordMetrics(metricsRecorder, MetricEventName.BidResponseUploadAttempt, adFormatType)

        try {
            // A blank publisher ID is sent as null; with the default Json settings a null that
            // matches the field's default is left out of the body.
            val body = UploadBidResponseRequest(
                rawBidResponse = rawBidResponse,
                errorCode = errorCode,
                publisherId = publisherIdProvider()?.takeIf { it.isNotBlank() },
            )
            val jsonBody = Json.encodeToString(body)

            MolocoLogger.info("BidResponseUploader", "POST bid response → ${config.uploadUrl} (${rawBidResponse.length} chars, error_code=$errorCode)")

            val response = httpClient.post(config.uploadUrl) {
                setBody(jsonBody)
                contentType(ContentType.Application.Json)
                requestTimeout(5_000L)
            }

            val statusCode = response.status.value
            MolocoLogger.info("BidResponseUploader", "Bid response upload response: $statusCode")
            // Only 2xx counts as success: 204 records success, while 404 or 500 records failure.
            if (statusCode !in 200..299) {
                recordMetrics(metricsRecorder, MetricEventName.BidResponseUploadFailure, adFormatType)
            } else {
                recordMetrics(metricsRecorder, MetricEventName.BidResponseUploadSuccess, adFormatType)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            MolocoLogger.error("BidResponseUploader", "Bid response upload failed", e)
            recordMetrics(metricsRecorder, MetricEventName.BidResponseUploadFailure, adFormatType)
        }
    }

    private fun recordMetrics(
        metricsRecorder: MetricsRecorder,
        metricEventName: MetricEventName,
        adFormatType: AdFormatType,
    ) {
        // Tags each event with the ad format's enum name in lower case under the ad type param.
        metricsRecorder.record(
            ClientMetricEvent(metricEventName.value).withParam(
                MetricParam.AdType.value,
                adFormatType.name.lowercase(),
            ),
        )
    }

    @Serializable
    private data class UploadBidResponseRequest(
        @SerialName("raw_bid_response")
        val rawBidResponse: String,
        @SerialName("error_code")
        val errorCode: Int,
        @SerialName("publisher_id")
        val publisherId: String? = null,
    )
}
