package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Sealed, so a when over these strategies can be exhaustive without an else branch.
 */
internal sealed class RetryStrategy {
    /** Total attempts = 1 (initial) + retry count. */
    abstract val maxAttempts: Int

    /**
     * Fixed-interval retry strategy.
     *
     * @property maxRetries Number of retries after the initial attempt. Must be >= 0.
     *   `maxRetries=3` = up to 4 total attempts.
     * @property delayMs Base delay between retries in ms.
     * @property randomizationMs Random jitter range in ms.
     */
    data class Constant(
        val maxRetries: Int,
        val delayMs: Long = 1000L,
        val randomizationMs: Long = 1000L,
    ) : RetryStrategy() {
        init {
            // A negative count throws IllegalArgumentException, which keeps maxAttempts at 1 or
            // more.
            require(maxRetries >= 0) { "maxRetries must be >= 0" }
        }

        /**
         * Derived on every read, so copy() with a new maxRetries stays consistent; maxRetries=0
         * gives 1 attempt.
         */
        override val maxAttempts: Int get() = maxRetries + 1
    }

    /**
     * Exponential backoff retry strategy.
     *
     * @property maxRetries Number of retries after the initial attempt. Must be >= 0.
     *   `maxRetries=3` = up to 4 total attempts.
     * @property baseDelayMs Base delay in ms.
     * @property maxDelayMs Upper cap on the delay in ms.
     */
    data class Exponential(
        val maxRetries: Int,
        val baseDelayMs: Long = 1000L,
        val maxDelayMs: Long = 30_000L,
    ) : RetryStrategy() {
        init {
            // Same rule as Constant: maxRetries=2 yields 3 attempts, never fewer than 1.
            require(maxRetries >= 0) { "maxRetries must be >= 0" }
        }

        override val maxAttempts: Int get() = maxRetries + 1
    }

    // No retries: a single attempt.
    object None : RetryStrategy() {
        override val maxAttempts: Int get() = 1
    }
}

/**
 * Retry support for OkHttp requests executed from coroutines.
 *
 * - [executeCall] runs the blocking `call.execute()` in `coroutineScope { async { ... } }`,
 *   so cancellation of the caller cancels the underlying `Call`.
 * - [executeWithRetry] runs the retry loop inside [withIOContext].
 * - Responses that are rejected for a retry are closed before the next attempt.
 */

private val logger: CloudXLogger = CXLogger.forComponent("HttpRetry")

/**
 * Calculate next delay in milliseconds based on the strategy and attempt.
 */
private fun calculateDelay(strategy: RetryStrategy, attempt: Int, retryAfterMs: Long? = null): Long {
    // An explicit Retry-After value wins over the strategy, so no jitter is added and the
    // strategy's maximum delay is not applied.
    if (retryAfterMs != null) return retryAfterMs

    return when (strategy) {
        is RetryStrategy.Constant -> {
            val jitter = if (strategy.randomizationMs > 0) {
                Random.Default.nextLong(strategy.randomizationMs)
            } else {
                0L
            }
            jitter + strategy.delayMs
        }
        is RetryStrategy.Exponential -> {
            // The doubling is capped at maxDelayMs before jitter is added, so the final delay can
            // exceed the cap by up to a tenth.
            val exp = min(
                strategy.baseDelayMs * 2.0.pow(attempt).toLong(),
                strategy.maxDelayMs
            )
            // Adds up to 10% jitter on top; e.g. base 100, attempt 3 gives 800ms plus 0..80ms. The
            // +1 keeps the bound positive when exp is below 10.
            Random.Default.nextLong(exp / EXPONENTIAL_JITTER_DIVISOR + 1) + exp
        }
        RetryStrategy.None -> 0L
    }
}

/**
 * Delay before the next retry attempt. Logs the wait duration and status/error for diagnostics.
 */
private suspend fun delayBeforeRetry(
    retry: RetryStrategy,
    attempt: Int,
    responseCode: Int? = null,
    retryAfterMs: Long? = null
) {
    val delay = calculateDelay(retry, attempt, retryAfterMs)
    val reason = responseCode?.let { "HTTP $it" } ?: "error"
    // attempt is zero-based and this logs the upcoming attempt, so after attempt 0 the log says
    // "Attempt 2".
    logger.d("Attempt ${attempt + 2}/${retry.maxAttempts} after $reason, waiting ${delay}ms")
    delay(delay)
}

/**
 * Executes an [okhttp3.Call] on a child coroutine. If the calling coroutine is cancelled,
 * `call.cancel()` is invoked and the cancellation exception is rethrown.
 *
 * The optional [timeoutMs] is applied as the per-call OkHttp timeout.
 *
 * A completion handler registered on the `async` job closes a Response that
 * `Call.execute()` may still return after cancellation, so it is not leaked.
 *
 * Uses `withFreshConnectionState()` so that probe requests with short timeouts don't poison
 * shared sockets.
 */
@OptIn(ExperimentalCoroutinesApi::class)
private suspend fun OkHttpClient.executeCall(
    request: Request, timeoutMs: Long?
): Response = coroutineScope {
    val call = newCall(request.withFreshConnectionState())
    if (timeoutMs != null) {
        call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
    }
    val deferred = async { call.execute() }
    try {
        deferred.await()
    } catch (e: CancellationException) {
        // Cancelling the Call unblocks the thread stuck in execute(). Without it, the
        // coroutineScope would wait on the blocking request.
        call.cancel()
        // Close any Response that `Call.execute()` still delivers once the deferred completes.
        deferred.invokeOnCompletion { throwable ->
            if (throwable == null) runCatching { deferred.getCompleted().close() }
        }
        throw e
    }
}

/**
 * Execute [request] on this client using the [retry] strategy.
 */
internal suspend fun OkHttpClient.executeWithRetry(
    request: Request,
    retry: RetryStrategy = RetryStrategy.None, timeoutMs: Long? = null
): Response = withIOContext {
    var lastException: IOException? = null

    for (attempt in 0 until retry.maxAttempts) {
        val isLastAttempt = attempt == retry.maxAttempts - 1
        try {
            val response = executeCall(request, timeoutMs)
            // On the last attempt a retryable status is returned to the caller as-is rather than
            // thrown, so callers must check the code.
            if (shouldRetry(response.code) && !isLastAttempt) {
                val retryCode = response.code
                val retryAfter = parseRetryAfter(response)
                // The body is closed before waiting so the connection is not held during the
                // delay.
                response.close()
                delayBeforeRetry(retry, attempt, responseCode = retryCode, retryAfterMs = retryAfter)
                continue
            }
            return@withIOContext response
        } catch (e: InterruptedIOException) {
            // InterruptedIOException (covers SocketTimeoutException) -- do not retry
            throw e
        } catch (e: IOException) {
            lastException = e
            if (!isLastAttempt) {
                delayBeforeRetry(retry, attempt)
            }
        }
    }

    if (retry.maxAttempts > 1) logger.w("Request failed after ${retry.maxAttempts} attempts")
    // Reached only after every attempt threw IOException. If maxAttempts is 0 the loop never runs
    // and this throws NullPointerException.
    throw lastException!!
}

private const val EXPONENTIAL_JITTER_DIVISOR = 10
private const val MAX_RETRY_AFTER_MS = 30_000L

private fun parseRetryAfter(response: Response): Long? {
    val header = response.header("Retry-After") ?: return null
    // Only the delta-seconds form is accepted. An HTTP-date yields null and falls back to the
    // strategy delay. E.g. "120" becomes 120000ms, which is capped to 30000ms.
    val parsed = header.toLongOrNull()?.let { (it * 1000).coerceAtMost(MAX_RETRY_AFTER_MS) }
    if (parsed != null) {
        logger.d("Using Retry-After header: ${header}s")
    } else {
        logger.d("Ignoring unparseable Retry-After: $header")
    }
    return parsed
}

/**
 * 408 and 429 are client-side codes but are treated as transient, alongside all 5xx.
 */
private fun shouldRetry(statusCode: Int): Boolean = statusCode in 500..599 || statusCode == 429 || statusCode == 408
