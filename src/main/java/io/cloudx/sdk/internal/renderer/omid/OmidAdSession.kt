package io.cloudx.sdk.internal.renderer.omid

import android.view.View
import com.iab.omid.library.cloudxio.adsession.AdEvents
import com.iab.omid.library.cloudxio.adsession.AdSession
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.cloudxio.adsession.media.MediaEvents
import com.iab.omid.library.cloudxio.adsession.media.Position
import com.iab.omid.library.cloudxio.adsession.media.VastProperties
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry

/**
 * One started OMID session with its event handles. Every call is guarded: an OMID failure is
 * logged and tracked, never thrown to the renderer. Nothing is sent after [finish].
 */
internal class OmidAdSession(
    private val adSession: AdSession,
    private val adEvents: AdEvents,
    private val mediaEvents: MediaEvents? = null,
    private val telemetry: RendererTelemetry,
) {
    private val logger = CXLogger.forComponent("OmidAdSession")

    @Volatile private var finished = false
    private var impressionFired = false

    private inline fun guarded(event: String, block: () -> Unit) {
        if (finished) return
        try {
            block()
        } catch (e: Exception) {
            logger.w("[OMID] $event failed: ${e.message}")
            telemetry.track("method_renderer_omid_event_failed", event)
        }
    }

    fun fireImpression() {
        if (impressionFired) return
        guarded("impression") {
            adEvents.impressionOccurred()
            impressionFired = true
        }
    }

    /** Tells the session the media is loaded: skippable or not, with its skip offset in seconds. */
    fun markLoaded(skippable: Boolean, skipOffsetSeconds: Float) = guarded("loaded") {
        val properties = if (skippable) {
            VastProperties.createVastPropertiesForSkippableMedia(skipOffsetSeconds, true, Position.STANDALONE)
        } else {
            VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE)
        }
        adEvents.loaded(properties)
    }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, reason: String) =
        guarded("add_obstruction") { adSession.addFriendlyObstruction(view, purpose, reason) }

    fun removeAllFriendlyObstructions() =
        guarded("remove_obstructions") { adSession.removeAllFriendlyObstructions() }

    fun reportVideoError(message: String) =
        guarded("error") { adSession.error(com.iab.omid.library.cloudxio.adsession.ErrorType.VIDEO, message) }

    fun videoStart(durationSeconds: Float, volume: Float) = media("start") { it.start(durationSeconds, volume) }
    fun videoFirstQuartile() = media("first_quartile") { it.firstQuartile() }
    fun videoMidpoint() = media("midpoint") { it.midpoint() }
    fun videoThirdQuartile() = media("third_quartile") { it.thirdQuartile() }
    fun videoComplete() = media("complete") { it.complete() }
    fun videoPause() = media("pause") { it.pause() }
    fun videoResume() = media("resume") { it.resume() }
    fun videoSkipped() = media("skipped") { it.skipped() }
    fun videoBufferStart() = media("buffer_start") { it.bufferStart() }
    fun videoBufferFinish() = media("buffer_finish") { it.bufferFinish() }
    fun videoVolumeChange(volume: Float) = media("volume_change") { it.volumeChange(volume) }
    fun videoClick() = media("click") { it.adUserInteraction(com.iab.omid.library.cloudxio.adsession.media.InteractionType.CLICK) }
    fun videoFullscreen() = media("fullscreen") { it.playerStateChange(com.iab.omid.library.cloudxio.adsession.media.PlayerState.FULLSCREEN) }
    fun videoNormal() = media("normal") { it.playerStateChange(com.iab.omid.library.cloudxio.adsession.media.PlayerState.NORMAL) }

    private inline fun media(event: String, block: (MediaEvents) -> Unit) {
        val events = mediaEvents ?: return
        guarded(event) { block(events) }
    }

    fun finish() {
        if (finished) return
        try {
            adSession.finish()
        } catch (e: Exception) {
            logger.w("[OMID] finish failed: ${e.message}")
        }
        finished = true
    }
}
