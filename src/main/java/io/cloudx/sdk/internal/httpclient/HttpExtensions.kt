package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * This header and its value are attached by withPayloadVersionV3.
 */
internal const val HEADER_PAYLOAD_VERSION = "X-CloudX-Payload-Version"
internal const val PAYLOAD_VERSION_V3 = "3"

/**
 * Shared JSON media type for internal HTTP services.
 */
internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

/**
 * Executes an HTTP request with unified error handling and optional retry support.
 *
 * This helper centralizes:
 * - HTTP status code switching with `when`
 * - Common error mapping for 4xx/5xx/network/timeout
 * - Reading the response body safely
 * - User-defined success handling via [onOk]
 *
 * @param T The success result type returned inside [CXResult.Success]
 * @param onOk Lambda returning the parsed object when status == 200
 * @return [CXResult.Success] wrapping the result, or mapped [CXResult.Failure]
 */
internal suspend fun <T> OkHttpClient.executeRequest(
    request: Request,
    retry: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null,
    authFailureCode: CloudXErrorCode? = null,
    onOk: suspend (response: Response, body: String) -> CXResult<T>,
    onNoContent: suspend (response: Response, body: String) -> CXResult<T>,
): CXResult<T> = withIOContext {
    try {
        // `use` closes the response after the body has been read, on every branch including onOk
        // failures.
        executeWithRetry(request, retry, timeoutMs).use { response ->
            val body = response.body?.string().orEmpty()
            when (response.code) {
                200 -> onOk(response, body)
                204 -> onNoContent(response, body)
                // This branch must also sit above the 400..499 range. The body is not included in
                // the message; only the Retry-After hint is attached.
                429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure(
                    cause = response.retryAfterOrNull()
                )

                // This branch must stay above the 400..499 range, because `when` takes the first
                // match. A null authFailureCode falls back to the generic client error.
                401 -> (authFailureCode ?: CloudXErrorCode.NETWORK_CLIENT_ERROR)
                    .toFailure(
                        message = "HTTP ${response.code}: $body",
                    )

                in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR
                    .toFailure(
                        message = "HTTP ${response.code}: $body",
                    )

                in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR
                    .toFailure(
                        message = "HTTP ${response.code}: $body",
                    )

                else -> CloudXErrorCode.NETWORK_ERROR
                    .toFailure(
                        message = "HTTP ${response.code}: $body",
                    )
            }
        }
    } catch (t: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating. This catch must stay first: this
        // CancellationException is an IllegalStateException, so the generic Exception branch would
        // otherwise turn it into INTERNAL_ERROR.
        throw t
    } catch (e: InterruptedIOException) {
        // Must precede the IOException branch because InterruptedIOException is a subclass.
        // OkHttp's socket and call timeouts surface here as NETWORK_TIMEOUT, not NETWORK_ERROR.
        CloudXErrorCode.NETWORK_TIMEOUT.toFailure(cause = e, message = e.message)
    } catch (e: IOException) {
        CloudXErrorCode.NETWORK_ERROR.toFailure(cause = e, message = e.message)
    } catch (e: Exception) {
        CloudXErrorCode.INTERNAL_ERROR.toFailure(cause = e, message = e.message)
    }
}

/**
 * The cast only holds where T accepts Unit. The no-content handler always reports a Unit success,
 * whatever T the caller expects.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun <T> OkHttpClient.executeRequest(
    request: Request,
    retry: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null,
    onOk: suspend (response: Response, body: String) -> CXResult<T>
): CXResult<T> {
    return executeRequest(
        request = request,
        retry = retry,
        timeoutMs = timeoutMs,
        onOk = onOk,
        onNoContent = { _, _ -> Unit.toSuccess() as CXResult<T> },
    )
}

/**
 * nowMs is a parameter so date-based delays can be computed against a fixed clock.
 */
internal fun Response.retryAfterOrNull(nowMs: Long = System.currentTimeMillis()): RetryAfterException? {
    return header("Retry-After")
        ?.trim()
        ?.let { raw ->
            val delayMs = raw.toLongOrNull()
                ?.let { seconds -> seconds.coerceAtMost((Long.MAX_VALUE / 1000L)) * 1000L }
                ?: headers
                    .getDate("Retry-After")
                    ?.time
                    ?.let { retryAtMs -> retryAtMs - nowMs }

            // A zero, negative or past delay produces no exception, so the 429 failure carries no
            // retry hint.
            delayMs
                ?.takeIf { it > 0L }
                ?.let { RetryAfterException(it, raw) }
        }
}

/**
 * Converts a [Response] into [CXResult] in an unwrapped caller context.
 *
 * This helper applies standard status-code handling and lets each caller
 * provide its own success parsing logic via [onOk].
 */
internal suspend fun <T> Response.toResult(
    onOk: suspend (response: Response, body: String) -> CXResult<T>,
    onNoContent: suspend (response: Response, body: String) -> CXResult<T>,
    authFailureCode: CloudXErrorCode? = null,
): CXResult<T> {
    // The body can be consumed only once, so it is read here and handed to the handlers. Closing
    // the response stays with the caller.
    val body = this.body?.string().orEmpty()

    return when (code) {
        200 -> onOk(this, body)
        204 -> onNoContent(this, body)
        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS
            .toFailure(
                cause = retryAfterOrNull()
            )

        401 -> (authFailureCode ?: CloudXErrorCode.NETWORK_CLIENT_ERROR).toFailure(
            message = "HTTP ${code}: $body"
        )

        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR
            .toFailure(
                message = "HTTP ${code}: $body"
            )

        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR
            .toFailure(
                message = "HTTP ${code}: $body"
            )

        else -> CloudXErrorCode.NETWORK_ERROR
            .toFailure(
                message = "HTTP ${code}: $body"
            )
    }
}

/**
 * Adds a Bearer authentication header to the HTTP request.
 *
 * @param appKey The access token or API key used for authentication.
 */
internal fun Request.Builder.withBearerAuth(appKey: String) =
    header("Authorization", "Bearer $appKey")

internal fun Request.Builder.withPayloadVersionV3() =
    header(HEADER_PAYLOAD_VERSION, PAYLOAD_VERSION_V3)

/**
 * No-content handler for CloudX HTTP responses.
 *
 *  - `X-CloudX-Status = SDK_DISABLED` → [CloudXErrorCode.SDK_DISABLED]
 *  - `X-CloudX-Status = ADS_DISABLED` → [CloudXErrorCode.ADS_DISABLED]
 *  - no supported status value → [CloudXErrorCode.NO_FILL]
 *
 * @return A no-content handler that maps CloudX status to typed SDK failures.
 */
internal fun standardCloudXNoContentHandler(): (response: Response, body: String) -> CXResult<Nothing> =
    { response, _ ->
        when (response.header("X-CloudX-Status")) {
            "SDK_DISABLED" -> CloudXErrorCode.SDK_DISABLED.toFailure()
            "ADS_DISABLED" -> CloudXErrorCode.ADS_DISABLED.toFailure()
            else -> CloudXErrorCode.NO_FILL.toFailure()
        }
    }
