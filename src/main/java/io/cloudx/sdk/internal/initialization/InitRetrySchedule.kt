package io.cloudx.sdk.internal.initialization

import kotlin.math.roundToLong
import kotlin.random.Random

/**
 * Backoff for the initialization pipeline: fixed delays for the first attempts,
 * then the [MAX_DELAY_MS] cap, with symmetric [JITTER].
 *
 * First retry (failureIndex 0) waits ~2 s;
 * fourth retry (index 3) waits ~5 s; eighth+ (index 7+) waits the 60 s cap.
 *
 * Pure and deterministic given [random] (a `() -> Double` in [0,1)).
 */
internal object InitRetrySchedule {

    /** Fixed delays for the first failures. Later failures use [MAX_DELAY_MS]. */
    private val delaysMs = longArrayOf(
        2_000L, 2_000L, 2_000L, 5_000L, 10_000L, 20_000L, 40_000L
    )

    /** Maximum delay before jitter. */
    private const val MAX_DELAY_MS: Long = 60_000L

    /** Symmetric jitter fraction. 0.2 gives ± 20%. */
    const val JITTER: Double = 0.2

    /** Upper bound on a server-requested `Retry-After` delay. */
    const val MAX_RETRY_AFTER_MS: Long = 5 * 60_000L

    /** Deterministic base delay in ms for the given 0-indexed failure count. */
    fun baseDelayMs(failureIndex: Int): Long =
        if (failureIndex < 0 || failureIndex >= delaysMs.size) {
            // Negative indexes also fall back to the cap rather than failing on the array lookup.
            MAX_DELAY_MS
        } else {
            delaysMs[failureIndex]
        }

    /**
     * Backoff delay in ms for the given 0-indexed failure count:
     * base × (0.8 + 0.4 × u), where [random] provides u in [0,1).
     */
    fun delayMs(
        failureIndex: Int,
        random: () -> Double = { Random.nextDouble() },
    ): Long {
        // Gives the range base × [0.8, 1.2); for index 3, 5000 ms becomes 4000 to 6000 ms. The 0.4
        // and 0.8 factors are written inline and must be kept in step with JITTER.
        val raw = baseDelayMs(failureIndex) * (random() * 0.4 + 0.8)
        return raw.roundToLong()
    }
}
