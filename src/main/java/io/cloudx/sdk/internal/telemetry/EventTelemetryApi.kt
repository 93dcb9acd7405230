/*
 * Sends batches of telemetry JSON to a caller-given endpoint over HTTP POST and turns the outcome
 * into a CXResult rather than throwing. Both post methods build a request decorated by
 * withPayloadVersionV3, withBearerAuth and markInternal, pick a client, then run executeWithRetry
 * on the IO context and map the status code or exception to a CloudXErrorCode. The retry policy is
 * shared mutable state: updateRetry swaps it, and each post reads it once at the start.
 */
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
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

internal class EventTelemetryApi(
    private val context: Context,
    private val appKey: String,
    maxRetries: Int = 3,
    baseDelayMs: Long = 1_000L,
    private val httpClient: OkHttpClient? = null
) {
    /**
     * Volatile so a policy set by updateRetry on one thread is seen by posts started later on
     * other threads.
     */
    @Volatile
    private var retry: RetryStrategy.Exponential = RetryStrategy.Exponential(maxRetries, baseDelayMs)

    /**
     * An injected client wins for every endpoint; otherwise gzipClientFor is asked for one per
     * call, keyed on the URL.
     */
    private fun clientFor(endpointUrl: String): OkHttpClient =
        httpClient ?: CloudXHttpClient.gzipClientFor(context, endpointUrl)

    suspend fun post(
        endpointUrl: String,
        events: List<JSONObject>
    ): CXResult<Unit> {
        // An empty batch succeeds at once with no network call, so callers may flush without
        // checking size.
        if (events.isEmpty()) return Unit.toSuccess()

        val requestBuilder = Request.Builder()
            .url(endpointUrl)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()

        // The events are sent as one JSON array in list order, e.g. two objects become
        // [{...},{...}].
        val array = JSONArray()
        events.forEach { array.put(it) }

        val request = requestBuilder
            .post(array.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val client = clientFor(endpointUrl)
        // Snapshot of the policy: an updateRetry during this call does not change the retries this
        // request gets.
        val retryStrategy = retry
        return withIOContext {
            try {
                // The body is read for every status, success included, and use closes the response
                // afterwards.
                client.executeWithRetry(request, retryStrategy, null).use { response ->
                    val bodyStr = response.body?.string().orEmpty()
                    // Branches are tried in order, so 429 is caught before the 4xx range; e.g. 503
                    // gives NETWORK_SERVER_ERROR with "HTTP 503: " plus the body, and 302 or 201
                    // falls to NETWORK_ERROR.
                    when (response.code) {
                        200, 204 -> Unit.toSuccess()
                        // Carries the Retry-After value, or null, so the caller can back off.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure(
                            null,
                            response.retryAfterOrNull()
                        )
                        401, in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $bodyStr")
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $bodyStr")
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $bodyStr")
                    }
                }
            } catch (c: CancellationException) {
                // Rethrown so coroutine cancellation still propagates instead of becoming a
                // failure result.
                throw c
            } catch (ste: InterruptedIOException) {
                // Caught before IOException because it is a subclass; socket timeouts land here as
                // NETWORK_TIMEOUT.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(ste.message, ste)
            } catch (t: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(t.message, t)
            } catch (t: Exception) {
                // Any other exception, such as from building the client, becomes INTERNAL_ERROR
                // rather than escaping.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(t.message, t)
            }
        }
    }

    /**
     * Posts already-serialized bytes unchanged; unlike post there is no empty check, so an empty
     * body still goes out.
     */
    suspend fun postBody(endpointUrl: String, body: ByteArray): CXResult<Unit> {
        val request = Request.Builder()
            .url(endpointUrl)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val client = clientFor(endpointUrl)
        val retryStrategy = retry
        return withIOContext {
            try {
                client.executeWithRetry(request, retryStrategy, null).use { response ->
                    val bodyStr = response.body?.string().orEmpty()
                    when (response.code) {
                        200, 204 -> Unit.toSuccess()
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure(null, response.retryAfterOrNull())
                        401, in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $bodyStr")
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $bodyStr")
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $bodyStr")
                    }
                }
            } catch (c: CancellationException) {
                throw c
            } catch (ste: InterruptedIOException) {
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(ste.message, ste)
            } catch (t: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(t.message, t)
            } catch (t: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(t.message, t)
            }
        }
    }

    /**
     * Takes effect only for posts that start after this call.
     */
    fun updateRetry(maxRetries: Int, baseDelayMs: Long) {
        retry = RetryStrategy.Exponential(maxRetries, baseDelayMs)
    }
}
