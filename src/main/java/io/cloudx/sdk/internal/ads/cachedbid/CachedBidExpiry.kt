package io.cloudx.sdk.internal.ads.cachedbid

import kotlin.ranges.coerceAtLeast

/**
 * Shared fail-closed expiry rule for [CachedBidRecord]. Requires a trusted wall clock
 * ([autoTime]) and a non-negative age measured against the wall stamp saved with the record.
 */
internal fun decideCachedBidExpiry(
    record: CachedBidRecord,
    wallNowMs: Long,
    autoTime: Boolean,
): CachedBidExpiryVerdict {
    if (!autoTime) return CachedBidExpiryVerdict.UntrustedClock
    // Example: saved at 1,000 and now 4,000 gives an age of 3,000; with a TTL of 5,000 the verdict
    // is Fresh with 2,000 remaining.
    val age = wallNowMs - record.savedAtWallMs
    return when {
        // A negative age means the wall clock was moved back since the record was saved.
        age < 0L -> CachedBidExpiryVerdict.ClockRewound
        // An age equal to the TTL already counts as expired.
        age >= record.effectiveTtlMs -> CachedBidExpiryVerdict.Expired(ageMs = age)
        else -> CachedBidExpiryVerdict.Fresh(remainingMs = record.effectiveTtlMs - age, ageMs = age)
    }
}

/** Derives the wall stamp used at save time from the same snapshot as the elapsed time. */
fun cachedBidSavedAtWallMs(
    receivedAtElapsedMs: Long,
    elapsedNowMs: Long,
    wallNowMs: Long,
): Long = wallNowMs - (elapsedNowMs - receivedAtElapsedMs)

// Backdate receivedAtElapsedMs by the part of the TTL already used up, so subtractive TTL math
// on the elapsed clock yields the remaining lifetime.
fun backdatedReceivedAtElapsedMs(
    elapsedNowMs: Long,
    ttlMs: Long,
    remainingMs: Long,
): Long = elapsedNowMs - (ttlMs - remainingMs).coerceAtLeast(0L)
