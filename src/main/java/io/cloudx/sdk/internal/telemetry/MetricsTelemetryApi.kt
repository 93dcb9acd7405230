package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.retryAfterOrNull
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

/**
 * HTTP client that POSTs telemetry payloads and returns a [CXResult].
 *
 * The success result is [Unit]; the body of a 2xx response is not parsed.
 *
 * Status mapping:
 * - 200 / 204  → `toSuccess(Unit)`
 * - 401        → `NETWORK_CLIENT_ERROR` with the response body
 * - 429        → `NETWORK_TOO_MANY_REQUESTS` with the retry-after value
 * - 4xx (other)→ `NETWORK_CLIENT_ERROR` with the response body
 * - 5xx        → `NETWORK_SERVER_ERROR` with the response body
 * - other      → `NETWORK_ERROR` with the response body
 * - timeout    → `NETWORK_TIMEOUT`
 * - other IO   → `NETWORK_ERROR`
 * - any other exception → `INTERNAL_ERROR`
 */
internal class MetricsTelemetryApi(
    private val context: Context,
    private val appKey: String,
    private val httpClient: OkHttpClient? = null,
) {

    /**
     * Returns the injected [httpClient] if there is one, otherwise the shared gzip
     * OkHttpClient for [endpointUrl].
     */
    private fun clientFor(endpointUrl: String): OkHttpClient =
        httpClient ?: CloudXHttpClient.gzipClientFor(
            context = context,
            url = endpointUrl,
        )

    /**
     * POST a telemetry payload to [endpointUrl].
     *
     * Uses [RetryStrategy.Exponential] with `attempts = 3`.
     *
     * Note that the success result is [Unit].
     */
    suspend fun post(endpointUrl: String, payload: JSONObject): CXResult<Unit> {
        // The request is built once, before retries, so every attempt sends the same headers and
        // the same serialized body; a later change to payload does not affect attempts already in
        // flight.
        val request = Request.Builder()
            .url(endpointUrl)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // Resolved per call, so an injected client always wins and otherwise the shared gzip
        // client is chosen from the endpoint URL.
        val client = clientFor(endpointUrl)
        // Three attempts in total; the response seen below is whatever the last attempt returned,
        // or the exception it threw.
        val retryStrategy = RetryStrategy.Exponential(maxRetries = 2)

        // All network work and body reading run on the IO context, so callers may invoke this from
        // the main thread.
        return withIOContext {
            try {
                // use closes the response on every path, including when reading the body throws,
                // so connections are not leaked across retries or calls.
                client.executeWithRetry(request, retryStrategy).use { response ->
                    val bodyText = response.body?.string().orEmpty()
                    when (response.code) {
                        // Only 200 and 204 count as success; any other 2xx falls into the else
                        // branch as NETWORK_ERROR.
                        200, 204 -> Unit.toSuccess()
                        // Must stay above the 400..499 range, since when picks the first match;
                        // the body is dropped and only the retry-after value travels with the
                        // failure.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure(
                            null,
                            response.retryAfterOrNull()
                        )

                        // Same result as the general 4xx branch, kept separate so 401 can be
                        // handled differently without moving the range check.
                        401 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${response.code}: $bodyText",
                        )

                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${response.code}: $bodyText",
                        )

                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            "HTTP ${response.code}: $bodyText",
                        )
                        // A status outside the handled ranges (1xx informational or
                        // 3xx redirect) is a typed failure, never a silent `Unit` success.
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                            "HTTP ${response.code}: $bodyText",
                        )
                    }
                }
            } catch (ce: CancellationException) {
                // Don't swallow cancellation.
                throw ce
            } catch (ste: InterruptedIOException) {
                // Must precede the IOException catch: InterruptedIOException is a subclass and
                // would otherwise be reported as a plain network error.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(ste.message, ste)
            } catch (ioe: IOException) {
                // Must precede the Exception catch so IO failures keep their specific code.
                CloudXErrorCode.NETWORK_ERROR.toFailure(ioe.message, ioe)
            } catch (e: Exception) {
                // Catches anything else, such as a malformed URL rejected by Request.Builder? No:
                // that throws before this try, so only failures inside the call land here.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
