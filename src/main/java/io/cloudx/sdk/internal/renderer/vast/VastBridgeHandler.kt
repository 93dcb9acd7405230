package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/** Receives the player events that [VastBridge] decodes from the video page. */
internal interface VastBridgeHandler {
    fun onPlaying()
    fun onPause()
    fun onEnded()
    /**
     * Both values are zero or positive; a missing, negative or non-finite value arrives as
     * Duration.ZERO.
     */
    fun onTimeUpdate(position: Duration, duration: Duration)
    fun onDurationKnown(duration: Duration)
    fun onBufferingStart()
    fun onBufferingFinish()
    fun onVideoError(code: Int?, message: String)
    fun onVolumeChange(volume: Double, muted: Boolean)
}
