package io.cloudx.sdk.internal.httpclient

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
