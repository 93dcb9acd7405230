package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.ads.banner.AdaptiveBannerRequest

/**
 * A built bid request body together with the token slots ([BidTokenRefillTarget]) that were
 * empty when the request's tokens were collected.
 */
internal data class BidRequestPayload(
    val bodyJson: String,
    val emptiedTokenSlots: Set<BidTokenRefillTarget> = emptySet(),
    /**
     * Adaptive banner geometry captured at request-build time; `null` when not provided.
     */
    val adaptiveRequest: AdaptiveBannerRequest? = null,
)
