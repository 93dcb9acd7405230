package io.cloudx.sdk.internal.renderer.vast

// Feeds the viewable gate from the visibility tracker's exposure stream.
internal suspend fun VastFullscreenAd.feedVisibility() {
    // Suspends for as long as the exposure stream keeps emitting.
    visibilityTracker.exposure.collect(ViewableGateCollector(this))
}
