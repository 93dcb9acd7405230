package io.cloudx.sdk.internal.mediator

/**
 * Tuple identifying the specific mediated creative that fired a wrapper
 * callback.
 */
internal data class MediatorAdFingerprint(
    /** Network's creative identifier. */
    val creativeId: String?,
    /** Network-side placement / ad-unit ID. */
    val networkPlacement: String?,
    /** Network-emitted auction id, when the mediator SDK surfaces one. */
    val mediationAuctionId: String? = null,
)
