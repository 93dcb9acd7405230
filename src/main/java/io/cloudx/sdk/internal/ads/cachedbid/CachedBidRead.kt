package io.cloudx.sdk.internal.ads.cachedbid

/** Result of a store read. */
internal sealed interface CachedBidRead {
    /**
     * The version is carried separately from the record as the store returns it.
     */
    data class Found(val record: CachedBidRecord, val version: String) : CachedBidRead
    data object Missing : CachedBidRead
    /** Entry exists but could not be read back as a record. */
    data object Unreadable : CachedBidRead
}
