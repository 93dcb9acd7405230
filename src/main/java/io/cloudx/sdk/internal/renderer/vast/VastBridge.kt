/*
 * Turns JSON strings posted by the video page into calls on a VastBridgeHandler. postMessage drops
 * oversized and unparsable payloads with a rejection event. Otherwise it switches on the event
 * name and reads each event's fields, with defaults for missing ones. Unknown events are only
 * logged.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.json.JSONObject

/**
 * Decodes the player events that the video page (`cloudx_vast_video.html`) posts through the
 * `CloudXVASTBridge` web message listener, `{"event": "<name>", ...}`, and hands them to the
 * [VastBridgeHandler]. Times are in seconds.
 */
internal class VastBridge(
    private val handler: VastBridgeHandler,
    private val rendererTelemetry: RendererTelemetry,
) {
    private val logger = CXLogger.forComponent("VastBridge")

    fun postMessage(payload: String) {
        // The length is checked before parsing, so a large payload is never handed to JSONObject.
        if (payload.length > MAX_MESSAGE_LENGTH) {
            logger.w("VAST bridge message exceeds $MAX_MESSAGE_LENGTH chars")
            rendererTelemetry.track("renderer_vast_bridge_message_rejected", "oversize")
            return
        }
        val message = try {
            JSONObject(payload)
        } catch (e: Exception) {
            logger.w("Malformed VAST bridge message")
            rendererTelemetry.track("renderer_vast_bridge_message_rejected", "malformed")
            return
        }
        // A missing event name reads as an empty string and ends up in the else branch.
        when (message.optString("event")) {
            "playing" -> handler.onPlaying()
            "pause" -> handler.onPause()
            "ended" -> handler.onEnded()
            "timeupdate" -> handler.onTimeUpdate(message.seconds("position"), message.seconds("duration"))
            "durationchange" -> handler.onDurationKnown(message.seconds("duration"))
            "waiting" -> handler.onBufferingStart()
            "canplay" -> handler.onBufferingFinish()
            "error" -> handler.onVideoError(
                message.optInt("code", -1).takeIf { it >= 0 },
                message.optString("message", "Video playback error"),
            )
            "volumechange" -> handler.onVolumeChange(
                message.optDouble("volume", 1.0),
                message.optBoolean("muted", false),
            )
            else -> logger.d("Ignoring VAST bridge event ${message.optString("event")}")
        }
    }

    /** A missing, negative or non-finite value reads as zero. */
    private fun JSONObject.seconds(key: String): Duration =
        optDouble(key, 0.0).takeIf { it.isFinite() && it > 0.0 }?.seconds ?: Duration.ZERO

    private companion object {
        const val MAX_MESSAGE_LENGTH = 4_096
    }
}
