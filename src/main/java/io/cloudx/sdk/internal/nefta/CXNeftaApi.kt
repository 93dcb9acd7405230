/*
 * Builds a JSON POST to a fixed URL, sends it once through the shared retry helper off the main
 * thread, and turns the HTTP status or thrown exception into a typed CXResult. The class's init
 * method owns the request and response lifecycle and maps outcomes by status, then hands 200
 * bodies to the file-level parser. Cancellation is the one outcome that escapes as an exception
 * instead of a result.
 */
package io.cloudx.sdk.internal.nefta

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.retryAfterOrNull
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
 * Nefta init API transport. Sends a single POST request, returns [CXResult].
 *
 * JSON request body, optional caller-supplied headers. Codes:
 *   - 200 → `Success(CXNeftaInitResponse)` parsed from `{"nuid": "..."}`.
 *   - 204 → `Success(Unit)`.
 *   - 429 → `Failure(NETWORK_TOO_MANY_REQUESTS)` with the Retry-After value.
 *   - 4xx → `Failure(NETWORK_CLIENT_ERROR)`.
 *   - 5xx → `Failure(NETWORK_SERVER_ERROR)`.
 *   - other codes → `Failure(NETWORK_ERROR)`.
 *   - timeouts → `Failure(NETWORK_TIMEOUT)`, other IO → `Failure(NETWORK_ERROR)`,
 *     anything else → `Failure(INTERNAL_ERROR)`.
 *
 * Defaults to the shared `CloudXHttpClient.instance(context)` OkHttp instance.
 */
internal class CXNeftaApi(
    context: Context,
    private val url: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.instance(context),
) {

    /**
     * Runs on the IO dispatcher, so blocking network and body reads never touch the caller's
     * thread; the result type is a 200, 204 or failure payload.
     */
    suspend fun init(
        requestBody: JSONObject,
        headers: Map<String, String>,
    ): CXResult<*> = withIOContext {
        val httpRequestBuilder = Request.Builder()
            .url(url)
        // addHeader appends rather than replaces, so these sit alongside any headers the client
        // adds.
        for ((key, value) in headers) httpRequestBuilder.addHeader(key, value)

        val httpRequest = httpRequestBuilder
            .post(requestBody.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // Parsing happens inside this try, so a malformed 200 body becomes an INTERNAL_ERROR
        // failure instead of escaping.
        try {
            // Single attempt, no timeout override.
            httpClient.executeWithRetry(
                httpRequest,
                RetryStrategy.Constant(1),
                null,
            ).use { response ->
                val responseBody = response.body?.string().orEmpty()
                // Branch order matters: 429 lies inside 400..499, so it must be tested before the
                // generic client-error range.
                when {
                    // An empty or non-JSON body makes the parser throw, which falls through to the
                    // generic Exception catch.
                    response.code == 200 -> parseInitResponse(responseBody)
                    response.code == 204 -> Unit.toSuccess()
                    response.code == 429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure(
                        null,
                        response.retryAfterOrNull(),
                    )
                    response.code in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                        "HTTP ${response.code}: $responseBody",
                    )
                    response.code in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                        "HTTP ${response.code}: $responseBody",
                    )
                    else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                        "HTTP ${response.code}: $responseBody",
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being swallowed by the
            // Exception catch below.
            throw e
        } catch (e: InterruptedIOException) {
            // Must precede the IOException catch because InterruptedIOException, including socket
            // timeouts, is a subclass of it.
            CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
        } catch (e: IOException) {
            CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
        } catch (e: Exception) {
            CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
        }
    }
}

private fun parseInitResponse(json: String): CXResult<CXNeftaInitResponse> {
    val obj = JSONObject(json)
    // optString falls back to the given default when the key is absent, so a 200 without the key
    // still succeeds.
    return CXNeftaInitResponse(
        nuid = obj.optString("nuid", ""),
    ).toSuccess()
}
