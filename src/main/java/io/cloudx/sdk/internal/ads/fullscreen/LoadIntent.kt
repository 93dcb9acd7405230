package io.cloudx.sdk.internal.ads.fullscreen

/**
 * Records why a load was started.
 */
enum class LoadIntent {
    /** Load requested by the publisher. */
    PUBLISHER,

    /** Ad-quality replacement load. */
    AQ_REPLACEMENT,

    /** Reload after an expired fill. */
    EXPIRED_RELOAD,

    /** Recovery load made for a show. */
    SHOW_RECOVERY,
}
