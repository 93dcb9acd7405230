package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.renderer.vast.endcard.VastEndCardController

// Captures the last video frame when a "dec" card is present, then swaps in the end-card
// controller and shows the first card, provided the ad is still visible and not finished.
internal suspend fun VastFullscreenAd.presentEndCardsIfVisible(
    initial: VastEndCardController,
    resolved: VastResolvedAd,
) {
    // Frame capture only happens when some card is of kind "dec".
    val frame = if (initial.cards.any { it.kind == "dec" })
        vastWebView.captureVideoFrame() else null
    // Capturing suspends, so teardown or a terminal report may have happened meanwhile; re-check
    // before touching UI.
    if (destroyed || terminalReported) return
    if (phase != VastFullscreenAd.Phase.VISIBLE) return
    // Without a captured frame, the initial controller is kept.
    endCardController = if (frame != null) controller(resolved, frame) else initial
    endCardTransitionPending = false
    showEndCard(index = 0)
}
