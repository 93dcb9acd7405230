/*
 * Forwards each visibility flag to the banner's playback visibility first, then to its viewability
 * gate.
 */
package io.cloudx.sdk.internal.renderer.vast

import kotlinx.coroutines.flow.FlowCollector

internal class AttachedVisibilityCollector(
    private val banner: VastBidBanner,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        banner.updatePlaybackVisibility(value)
        banner.viewableGate.onVisibilityChanged(value)
    }
}
