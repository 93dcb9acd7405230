package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.testing.CXDebugConfig

// Cert-mode control surface that forwards CTA clicks and mute toggles to the ad.
internal class VastCertControlSurfaceImpl(
    private val ad: VastFullscreenAd,
) : CXDebugConfig.VastCertControlSurface {

    override fun clickCta() {
        // With no coordinator, the click is dropped silently.
        ad.coordinator?.fireClickTrackings()
    }

    /**
     * Mute handling lives in the ad; this only forwards.
     */
    override fun toggleMuted() = ad.toggleMuted()
}
