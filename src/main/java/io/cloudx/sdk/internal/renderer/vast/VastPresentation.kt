package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.renderer.RendererTelemetry
import kotlinx.coroutines.flow.StateFlow

/**
 * Everything a [VastPresenter] needs to display a VAST ad, resolved by the renderer and handed over
 * as data.
 */
internal class VastPresentation(
    /** The renderer-owned web view. */
    val webView: VastWebView,

    /** Resolved CTA label; null if none. */
    val ctaText: String?,

    /** The ad orientation token (e.g. `"portrait"`) when the creative declared one; else null. */
    val orientation: String?,

    /** The renderer's presentation state. */
    val uiState: StateFlow<VastContainerUiState>,

    /** User-intent callbacks, forwarded to the renderer. */
    val listener: Listener,
    val rendererTelemetry: RendererTelemetry,
) {

    /** Intent callbacks from the presentation to the renderer. */
    interface Listener {
        /** The playback surface became visible. */
        fun onVisible()
        /**
         * Defaults to a no-op, so presenters need not report visibility changes.
         */
        fun onPresentationVisibilityChanged(visible: Boolean) {}
        fun onSkip()
        fun onClose()
        fun onCtaClick()
        fun onEndCardClick()
        fun onVideoClick()
        /**
         * Defaults to a no-op; implementations without a mute control can ignore it.
         */
        fun onToggleMuted() {}

        /** Publishes the presentation's overlay controls once they exist. */
        fun onControlsReady(controls: VastOverlayControls)
    }
}
