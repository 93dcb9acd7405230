package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.util.CXResult

internal interface BidResponseOverrideLoader {
    /**
     * Returns a replacement bid response body (or the failure to report instead), or null when no
     * override applies.
     */
    suspend fun loadBidResponseOverride(): CXResult<String>?
}
