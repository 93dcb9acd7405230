package io.cloudx.sdk.internal.bid

interface BidResponseOverrideLoader {
    /**
     * Returns a replacement bid response body, or null when no override applies.
     */
    suspend fun loadBidResponseOverride(): String?
}
