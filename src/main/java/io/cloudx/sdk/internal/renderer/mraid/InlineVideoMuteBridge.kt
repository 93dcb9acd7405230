package io.cloudx.sdk.internal.renderer.mraid

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import java.util.concurrent.atomic.AtomicInteger

/**
 * JavaScript bridge for inline video mute state management
 * 
 * Allows JavaScript code to notify the native side when a video unmute attempt is denied.
 */
internal class InlineVideoMuteBridge(
    rendererTelemetry: RendererTelemetry,
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
) {
    private val logger: CloudXLogger = CXLogger.forComponent(TAG)

    @Volatile
    private var telemetry: RendererTelemetry? = rendererTelemetry

    private val unmuteDeniedCount = AtomicInteger(0)

    fun detach() {
        telemetry = null
    }

    /**
     * Called from JavaScript when an unmute attempt is denied by the browser engine.
     * 
     * Emits a telemetry event on the main thread for at most
     * [MAX_UNMUTE_DENIED_PER_INSTANCE] calls per bridge instance; nothing is sent after [detach].
     */
    @JavascriptInterface
    fun onUnmuteDenied() {
        // The counter grows on every call, including after detach, so calls past the cap return
        // without reading telemetry.
        if (unmuteDeniedCount.incrementAndGet() > MAX_UNMUTE_DENIED_PER_INSTANCE) return
        // Snapshot of the volatile field so a concurrent detach cannot null it between the check
        // and the post.
        val snap = telemetry ?: return
        // JavaScript interface calls arrive off the main thread, so tracking is posted to the
        // handler.
        mainHandler.post {
            snap.track(
                "method_renderer_inline_video_unmute_denied",
                "inline_video_unmute_unauthorized"
            )
        }
    }
    
    companion object {
        const val TAG = "InlineVideoMuteBridge"
        const val NAME = "clxInlineVideoMute"
        /** Cap JS→native calls per inline bridge. */
        const val MAX_UNMUTE_DENIED_PER_INSTANCE = 8
    }
}
