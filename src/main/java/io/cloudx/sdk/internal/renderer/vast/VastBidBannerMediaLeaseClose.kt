/*
 * Closes the banner's media lease if one is held, otherwise does nothing.
 */
package io.cloudx.sdk.internal.renderer.vast

internal fun VastBidBanner.closeMediaLease() {
    mediaLease?.close()
}
