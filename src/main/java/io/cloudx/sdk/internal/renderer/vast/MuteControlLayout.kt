package io.cloudx.sdk.internal.renderer.vast

/** Size and margin of the inline mute button, in pixels. */
internal data class MuteControlLayout(val sizePx: Int, val marginPx: Int)
