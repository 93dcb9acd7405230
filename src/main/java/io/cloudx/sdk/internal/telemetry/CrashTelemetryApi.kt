/*
 * Sends one crash-telemetry JSON payload to a given endpoint over HTTP and turns the outcome into
 * a CXResult. post builds an authenticated POST marked as internal and picks the injected client
 * or a gzip client for the endpoint. It then runs the call with exponential retry on the IO
 * context. Status codes and I/O exceptions map to CloudXErrorCode failures, while coroutine
 * cancellation is rethrown.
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
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

/**
 * HTTP delivery for crash telemetry, retried with exponential backoff.
 */
internal class CrashTelemetryApi(
    private val context: Context,
    private val appKey: String,
    private val httpClient: OkHttpClient? = null
) {
    /**
     * The injected client, when given, is used for every endpoint; otherwise a gzip client is
     * obtained for each endpoint URL.
     */
    private fun clientFor(endpointUrl: String): OkHttpClient =
        httpClient ?: CloudXHttpClient.gzipClientFor(context, endpointUrl)

    suspend fun post(endpointUrl: String, payload: JSONObject): CXResult<Unit> {
        val request = Request.Builder()
            .url(endpointUrl)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        val client = clientFor(endpointUrl)

        return withIOContext {
            try {
                val response = client.executeWithRetry(request, RetryStrategy.Exponential(3), null)
                // use closes the response; the body is read in full first so failure messages can
                // include it, and a missing body becomes an empty string.
                response.use { resp ->
                    val body = resp.body?.string().orEmpty()
                    when (resp.code) {
                        200, 204 -> Unit.toSuccess()
                        // A 429 passes the Retry-After value, if any, as the cause instead of the
                        // body text.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure(
                            cause = resp.retryAfterOrNull()
                        )
                        // A 401 maps the same as any other 4xx; for example, 404 gives
                        // NETWORK_CLIENT_ERROR with "HTTP 404: " plus the body.
                        401 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${resp.code}: $body")
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${resp.code}: $body")
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${resp.code}: $body")
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${resp.code}: $body")
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the caller is never reported as a failure result;
                // this catch must come before the broader Exception catch.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException is an IOException subclass, so it must be caught first to
                // be reported as NETWORK_TIMEOUT.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Errors thrown while building the request above are outside this try and reach
                // the caller.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
