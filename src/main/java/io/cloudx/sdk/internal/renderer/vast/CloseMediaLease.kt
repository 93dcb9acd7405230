package io.cloudx.sdk.internal.renderer.vast

// Releases the media lease, if one is held.
internal suspend fun VastFullscreenAd.closeMediaLease() {
    // With no lease held this is a no-op, so repeated calls are harmless.
    mediaLease?.close()
}
