/*
 * Sends one auction request to the arbiter endpoint and turns the HTTP outcome into a CXResult of
 * ArbiterResponse. The request is a JSON POST with bearer auth on the app key, an internal marker
 * and a CXRequestType tag. It runs once through executeWithRetry with RetryStrategy.None and the
 * optional timeout. A 200 body is parsed by jsonToArbiterResponse, other status codes become typed
 * failures, and I/O errors are mapped to network error codes.
 */
package io.cloudx.sdk.internal.arbiter

import android.content.Context
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.retryAfterOrNull
import io.cloudx.sdk.internal.httpclient.withBearerAuth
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

/**
 * Posts the auction request to the Arbiter endpoint and maps the HTTP outcome to the parsed
 * [ArbiterResponse] or a typed failure on any HTTP/network/parse error.
 *
 * Uses [CloudXHttpClient]'s gzip-enabled client by default. The request is tagged with
 * [CXRequestType.ARBITER].
 */
internal class ArbiterApi(
    context: Context,
    private val endpointUrl: String,
    private val timeoutMs: Long?,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipClientFor(context, endpointUrl),
) {

    /**
     * Returns a result for every status code and most exceptions; only cancellation is thrown to
     * the caller.
     */
    suspend fun runArbiter(
        appKey: String,
        requestJson: JSONObject,
    ): CXResult<ArbiterResponse> {
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .markInternal()
            .post(requestJson.toString().toRequestBody(JSON_MEDIA_TYPE))
            .tag(CXRequestType::class.java, CXRequestType.ARBITER)
            .build()

        // The blocking OkHttp call and the reading of the body both run inside withIOContext.
        return withIOContext {
            try {
                // `use` closes the response on every branch. The body is read once before the
                // status check, so each branch can use it; a missing body becomes an empty string.
                httpClient
                    .executeWithRetry(request, RetryStrategy.None, timeoutMs)
                    .use { response ->
                        val bodyStr = response.body?.string().orEmpty()
                        when (response.code) {
                            200 -> jsonToArbiterResponse(bodyStr)
                            // A 204 means there is no winner. It is still a success: platform
                            // NONE, its name as platformName, a null bidId and no extras.
                            204 -> ArbiterResponse(
                                CloudXArbiterPlatform.NONE,
                                CloudXArbiterPlatform.NONE.name,
                                null,
                                emptyMap(),
                            ).toSuccess()
                            // A 429 carries no message; the Retry-After value from
                            // retryAfterOrNull is attached as the cause.
                            429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure(
                                cause = response.retryAfterOrNull()
                            )
                            // `when` branches are tried in order, so 401 matches here before the
                            // 400..499 range and gives the same code and message.
                            401 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                                message = "HTTP ${response.code}: $bodyStr",
                            )
                            in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                                message = "HTTP ${response.code}: $bodyStr",
                            )
                            in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                                message = "HTTP ${response.code}: $bodyStr",
                            )
                            else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                                message = "HTTP ${response.code}: $bodyStr",
                            )
                        }
                    }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stays cancelled instead of becoming a
                // network failure.
                throw e
            } catch (e: InterruptedIOException) {
                // This clause must come before IOException because InterruptedIOException is a
                // subclass of it. Socket timeouts land here as NETWORK_TIMEOUT.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(message = e.message, cause = e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(message = e.message, cause = e)
            } catch (e: Exception) {
                // Any other exception still becomes a failure result rather than escaping
                // runArbiter.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(message = e.message, cause = e)
            }
        }
    }
}
