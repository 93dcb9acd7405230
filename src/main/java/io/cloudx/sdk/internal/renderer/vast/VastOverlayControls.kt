package io.cloudx.sdk.internal.renderer.vast

import android.view.View

/** The overlay's control views with their roles made explicit at construction. */
internal class VastOverlayControls(
    val close: View,
    val countdown: View,
    val skip: View,
    val cta: View?,
    val videoTapCatcher: View,
    val endCardTapCatcher: View,
    val mute: View? = null,
    val cardIndicator: View? = null,
)
