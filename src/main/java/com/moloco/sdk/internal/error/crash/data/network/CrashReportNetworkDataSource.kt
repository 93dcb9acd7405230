/*
 * Sends a crash envelope body to a given endpoint and maps the outcome onto UploadResult. upload
 * moves to the IO dispatcher and tries to gzip the body. It builds a POST with the envelope
 * content type, the optional auth header and a 10-second timeout, then passes the response to
 * classifyResponse. Exceptions other than cancellation are logged and become NetworkFailure. For a
 * 429 reply, the Retry-After header is turned into milliseconds by parseRetryAfterMillis, using
 * the injected clock.
 */
package com.moloco.sdk.internal.error.crash.data.network

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.DispatcherProvider
import com.moloco.sdk.internal.scheduling.Schedulers
import com.moloco.sdk.xenoss.sdkdevkit.android.core.requestTimeout
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.GZIPOutputStream
import kotlin.text.Charsets

internal class CrashReportNetworkDataSource(
    private val httpClient: HttpClient,
    private val authHeader: String? = null,
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val dispatcherProvider: DispatcherProvider = Schedulers.dispatcherProvider(),
) : CrashReportUploader {

    override suspend fun upload(endpointUrl: String, body: ByteArray): UploadResult = withContext(dispatcherProvider.io) {
        runCatching {
            // If compression throws, gzipBody is null and the raw body is sent without a
            // Content-Encoding header.
            val gzipBody = runCatching { compress(body) }.getOrNull()
            MolocoLogger.info(
                TAG,
                "POST crash envelope → $endpointUrl " +
                    "(${body.size} bytes${gzipBody?.let { ", gzip ${it.size} bytes" } ?: ""}, " +
                    "auth=${authHeader != null})"
            )
            MolocoLogger.debugBuildLog(TAG, "Crash envelope body:\n${String(body, Charsets.UTF_8)}")
            val httpResponse = HttpStatement(
                HttpRequestBuilder().apply {
                    method = HttpMethod.Post
                    url(endpointUrl)
                    setBody(gzipBody ?: body)
                    // The gzip header is added only when compressed bytes are the body, so the
                    // header always matches what is sent.
                    if (gzipBody != null) {
                        headers {
                            append(HttpHeaders.ContentEncoding, "gzip")
                        }
                    }
                    contentType(
                        ContentType.parse("application/x-sentry-envelope")
                    )
                    authHeader?.let {
                        headers {
                            append("X-Sentry-Auth", it)
                        }
                    }
                    requestTimeout(10_000L)
                }, httpClient
            ).execute()
            MolocoLogger.info(
                TAG,
                "Crash envelope response: ${httpResponse.status.value} from $endpointUrl"
            )
            classifyResponse(httpResponse)
        }.onFailure { e ->
            if (e is CancellationException || e !is Exception) {
                throw e
            }

            MolocoLogger.error(TAG, "Crash report POST failed", e)
        }.getOrDefault(UploadResult.NetworkFailure)
    }

    /**
     * For example, 204 gives Success and 429 gives RetryAfter. 404 gives HttpError(404), while 302
     * or 500 give NetworkFailure.
     */
    private fun classifyResponse(httpResponse: HttpResponse): UploadResult {
        val code = httpResponse.status.value
        return when {
            code in 200..299 -> UploadResult.Success
            code == 429 -> UploadResult.RetryAfter(
                parseRetryAfterMillis(
                    retryAfter = httpResponse.headers[HttpHeaders.RetryAfter]
                )
            )

            code in 400..499 -> UploadResult.HttpError(code)
            else -> UploadResult.NetworkFailure
        }
    }

    private fun parseRetryAfterMillis(retryAfter: String?): Long? {
        val trimmed = retryAfter?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // The delta-seconds form is checked first: "1.5" gives 1500 ms, and a negative value is
        // clamped to 0.
        trimmed.toDoubleOrNull()?.let { seconds ->
            return (seconds * 1000).toLong().coerceAtLeast(0)
        }
        return try {
            // The HTTP-date form gives the delay as that instant minus nowMillis(), clamped to 0
            // when the date is already past. Text that cannot be parsed gives null.
            val fmt = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            val date = fmt.parse(trimmed) ?: return null
            (date.time - nowMillis()).coerceAtLeast(0)
        } catch (_: Exception) {
            null
        }
    }

    /** Gzip-compresses the envelope body. */
    private fun compress(bytes: ByteArray): ByteArray {
        // Half the input size is only a starting capacity, and the buffer grows as needed.
        val buffer = ByteArrayOutputStream(bytes.size / 2)
        // use closes the gzip stream, which flushes the trailer into buffer before toByteArray
        // reads it.
        GZIPOutputStream(buffer).use { it.write(bytes) }
        return buffer.toByteArray()
    }

    companion object {
        private const val TAG = "CrashReportNetworkDataSource"
    }
}
