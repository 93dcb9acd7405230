package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.bid.EndCardCloseConfig

/**
 * Immutable snapshot of the VAST container controls' UI state.
 */
internal data class VastContainerUiState(
    val countdownSeconds: Int? = null,
    val countdownProgress: Float = 1f,
    val elapsedSeconds: Double = 0.0,
    val skipVisible: Boolean = false,
    /** Whether the playback controls (countdown, skip, close) are shown. */
    val controlsVisible: Boolean = false,
    val isRewarded: Boolean = false,
    val closeVisible: Boolean = false,
    val ctaVisible: Boolean = false,
    val videoTapEnabled: Boolean = false,
    val endCardTapEnabled: Boolean = false,
    /** Whether the mute control is shown. */
    val muteVisible: Boolean = false,
    /** Last reported mute state. */
    val muted: Boolean = true,
    /** Whether the countdown runs down to the skip offset. */
    val skipCountdown: Boolean = false,
    /** Whether the close control takes the countdown's slot. */
    val closeInCountdownSlot: Boolean = false,
    /** Position of the current end card, if any. */
    val cardPosition: Int? = null,
    val cardCount: Int = 0,
    /** Whether the end cards advance. */
    val hasNextCard: Boolean = false,
    /** Close configuration of the current end card. */
    val closeConfig: EndCardCloseConfig? = null,
)
