package io.cloudx.sdk.internal.ads.cachedbid

/** Outcome of freshness evaluation of a [CachedBidRecord]. */
sealed interface CachedBidExpiryVerdict {
    /** Bid is within TTL with a trusted clock. */
    data class Fresh(val remainingMs: Long, val ageMs: Long) : CachedBidExpiryVerdict
    /** Bid has expired (age >= TTL) with a trusted clock. */
    data class Expired(val ageMs: Long) : CachedBidExpiryVerdict
    /** Wall clock is not trusted (auto time off / unreadable) — fail closed. */
    data object UntrustedClock : CachedBidExpiryVerdict
    /** Clock was rewound/changed (negative age) — fail closed. */
    data object ClockRewound : CachedBidExpiryVerdict
}
