package io.cloudx.sdk.internal.ads

/**
 * Records which source served an ad.
 */
internal enum class AdOrigin {
    /** Served from CloudX's own auction. */
    CLOUDX_AUCTION,

    /** Served from an external mediator. */
    EXTERNAL_MEDIATOR,
}
