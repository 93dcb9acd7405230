/*
 * Sends one JSON payload as a POST to a telemetry endpoint and turns the outcome into a CXResult.
 * The request is tagged with withPayloadVersionV3, withBearerAuth(appKey) and markInternal. It
 * goes through either the injected OkHttp client or one from CloudXHttpClient.gzipClientFor. It is
 * retried exponentially up to two times, and the final response code or exception is mapped to a
 * CloudXErrorCode.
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
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class RemoteLogTelemetryApi(
    private val context: Context,
    private val appKey: String,
    private val httpClient: OkHttpClient? = null,
) {
    /**
     * Uses the injected client when one was given; otherwise it obtains one for this endpoint URL.
     */
    private fun clientFor(endpointUrl: String): OkHttpClient {
        return httpClient ?: CloudXHttpClient.gzipClientFor(context, endpointUrl)
    }

    suspend fun post(endpointUrl: String, payload: JSONObject): CXResult<Unit> {
        val request = Request.Builder()
            .url(endpointUrl)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        val client = clientFor(endpointUrl)

        // Every outcome is returned as a CXResult from this block; only cancellation escapes as an
        // exception.
        return withIOContext {
            try {
                // use closes the response on every branch. The body is read once up front so
                // failures can quote it, e.g. a 503 becomes NETWORK_SERVER_ERROR with message
                // "HTTP 503: <body>".
                client.executeWithRetry(
                    request = request,
                    retry = RetryStrategy.Exponential(maxRetries = 2),
                ).use { response ->
                    val errorBody = response.body?.string().orEmpty()
                    when (response.code) {
                        200, 204 -> return@withIOContext Unit.toSuccess()

                        429 -> {
                            // For 429, the value from retryAfterOrNull() is passed as the failure
                            // cause instead of quoting the body.
                            return@withIOContext CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure(
                                cause = response.retryAfterOrNull(),
                            )
                        }

                        // 401 is matched before the 400..499 range but yields the same
                        // NETWORK_CLIENT_ERROR result.
                        401 -> {
                            return@withIOContext CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                                message = "HTTP ${response.code}: $errorBody",
                            )
                        }

                        in 400..499 -> {
                            return@withIOContext CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                                message = "HTTP ${response.code}: $errorBody",
                            )
                        }

                        in 500..599 -> {
                            return@withIOContext CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                                message = "HTTP ${response.code}: $errorBody",
                            )
                        }

                        else -> {
                            // Codes outside 200, 204 and 400..599, such as 201 or 302, end up here
                            // as a generic NETWORK_ERROR.
                            return@withIOContext CloudXErrorCode.NETWORK_ERROR.toFailure(
                                message = "HTTP ${response.code}: $errorBody",
                            )
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates rather than being reported as a
                // failed result.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException, which covers socket timeouts, is caught before its
                // parent IOException so it maps to NETWORK_TIMEOUT.
                return@withIOContext CloudXErrorCode.NETWORK_TIMEOUT.toFailure(
                    cause = e,
                    message = e.message,
                )
            } catch (e: IOException) {
                return@withIOContext CloudXErrorCode.NETWORK_ERROR.toFailure(
                    cause = e,
                    message = e.message,
                )
            } catch (e: Exception) {
                // Any other exception from sending or handling the response becomes
                // INTERNAL_ERROR, keeping its message.
                return@withIOContext CloudXErrorCode.INTERNAL_ERROR.toFailure(
                    cause = e,
                    message = e.message,
                )
            }
        }
    }
}
