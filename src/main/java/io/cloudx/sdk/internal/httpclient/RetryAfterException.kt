package io.cloudx.sdk.internal.httpclient

/**
 * Signals that the next attempt should wait [delayMs]. [raw] carries the original `Retry-After`
 * value and is `null` when unavailable.
 *
 * [fillInStackTrace] is overridden to a no-op, so no stack trace is captured when it is thrown.
 */
internal class RetryAfterException(
    val delayMs: Long,
    val raw: String? = null,
) : Exception("Retry-After ${delayMs}ms") {
    /**
     * Returning this without calling super skips stack capture, so constructing one stays cheap.
     */
    override fun fillInStackTrace(): Throwable = this
}
