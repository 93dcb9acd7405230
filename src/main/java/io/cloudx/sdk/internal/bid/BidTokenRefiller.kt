package io.cloudx.sdk.internal.bid

/**
 * Told, after each bid request is sent, which token slots were empty when its tokens were
 * collected, so they can be collected again.
 */
internal fun interface BidTokenRefiller {
    fun onBidRequestSent(emptied: Set<BidTokenRefillTarget>)
}
