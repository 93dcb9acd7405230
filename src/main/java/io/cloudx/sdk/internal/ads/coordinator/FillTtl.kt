package io.cloudx.sdk.internal.ads.coordinator

/**
 * How long a parked fill may be held: the bid's remaining TTL when known (and then the bid
 * deadline binds the fill), else [DEFAULT_TTL_MS].
 */
internal data class FillTtl(val ttlMs: Long, val bidDeadlineBinding: Boolean) {
    companion object {
        const val DEFAULT_TTL_MS = 30 * 60_000L

        fun of(remainingBidTtlMs: Long?): FillTtl =
            if (remainingBidTtlMs == null) FillTtl(DEFAULT_TTL_MS, false)
            else FillTtl(remainingBidTtlMs.coerceAtLeast(0L), true)
    }
}
