/*
 * A BidResponseOverrideLoader that ignores its context and never supplies an override.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.internal.util.CXResult

internal class ConfigurableBidResponseOverrideLoader(
    @Suppress("UNUSED_PARAMETER") context: Context,
) : BidResponseOverrideLoader {
    /**
     * Always null, not a CXResult, so no override string is offered.
     */
    override suspend fun loadBidResponseOverride(): CXResult<String>? = null
}
