package io.cloudx.sdk.internal.renderer.vast

/**
 * Resolved, render-ready close-button style. [targetDp] is the target square content-area size.
 */
internal data class EndCardCloseStyle(
    val targetDp: Float,
    val iconSp: Float,
    val foreground: Int,
    val background: Int,
)
