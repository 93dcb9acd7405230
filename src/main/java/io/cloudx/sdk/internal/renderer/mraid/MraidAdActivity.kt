package io.cloudx.sdk.internal.renderer.mraid

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.cloudx.sdk.internal.renderer.CloseButton
import io.cloudx.sdk.internal.renderer.FULLSCREEN_DEFAULT_ORIENTATION
import io.cloudx.sdk.internal.renderer.FullscreenPresentationSlot
import io.cloudx.sdk.internal.renderer.LoadingOverlay
import io.cloudx.sdk.internal.renderer.padForSafeArea
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Hosts a full-screen MRAID ad: the renderer's [MraidWebView] under a loading overlay (until the
 * creative is ready) and a close button. The close button appears after the presentation's close
 * delay, or for rewarded ads once [markCloseAllowed] is called; back does what the close button does.
 */
internal class MraidAdActivity : Activity() {

    companion object {
        private val slot = FullscreenPresentationSlot<MraidPresentation>(MraidAdActivity::class.java)
        private val foreground = MutableStateFlow(false)
        private val creativeReady = MutableStateFlow(false)
        private val closeAllowed = MutableStateFlow(false)
        private val orientation = MutableStateFlow(OrientationRequest(true, "none"))

        /** Whether the presenting activity is resumed. */
        val presentationForeground: StateFlow<Boolean> = foreground.asStateFlow()

        /** Starts the activity for [presentation] and suspends until it is dismissed. */
        suspend fun show(context: Context, presentation: MraidPresentation) {
            creativeReady.value = false
            closeAllowed.value = false
            orientation.value = OrientationRequest(true, "none")
            slot.show(context, presentation)
        }

        /** Finishes the showing activity; false when none is showing. */
        fun dismissCurrent(): Boolean = slot.dismissCurrent()

        /** The creative sent MRAID ready: the loading overlay goes away. */
        fun markCreativeReady() {
            creativeReady.value = true
        }

        /** A rewarded creative may now be closed: the close button appears. */
        fun markCloseAllowed() {
            closeAllowed.value = true
        }

        /** The creative's `mraid.setOrientationProperties`. */
        fun setOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
            orientation.value = OrientationRequest(allowOrientationChange, forceOrientation)
        }
    }

    private data class OrientationRequest(val allowOrientationChange: Boolean, val forceOrientation: String)

    private var presentation: MraidPresentation? = null
    private var presentationId = -1L
    private var visibleReported = false
    private var closeButton: CloseButton? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presentation = slot.currentPayload
        if (presentation == null) {
            finish()
            return
        }
        this.presentation = presentation
        presentationId = slot.onActivityCreated(this)
        requestedOrientation = FULLSCREEN_DEFAULT_ORIENTATION

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        root.padForSafeArea()
        val webView = presentation.webView
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.visibility = View.VISIBLE
        val fill = { FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
        root.addView(webView, fill())
        val overlay = LoadingOverlay(this)
        root.addView(overlay, fill())
        val close = CloseButton(this) { onCloseRequested() }
        root.addView(close, FrameLayout.LayoutParams(close.sizePx, close.sizePx, Gravity.TOP or Gravity.END))
        closeButton = close
        setContentView(root)
        webView.addOmidFriendlyObstruction(close)

        if (presentation.isRewarded) {
            close.conceal()
            scope.launch {
                closeAllowed.first { it }
                close.reveal()
            }
        } else {
            close.revealAfter(presentation.closeButtonDelay, scope)
        }
        scope.launch {
            creativeReady.first { it }
            overlay.visibility = View.GONE
        }
        scope.launch { orientation.collect { applyOrientation(it) } }
    }

    private fun applyOrientation(request: OrientationRequest) {
        requestedOrientation = when (request.forceOrientation) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> if (request.allowOrientationChange) FULLSCREEN_DEFAULT_ORIENTATION else ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }
    }

    private fun onCloseRequested() {
        // The button only closes while shown; a hidden (not yet closeable) button does nothing.
        if (closeButton?.isCloseable != true) return
        if (slot.isActivePresentation(presentationId)) slot.requestDismiss() else finish()
    }

    override fun onResume() {
        super.onResume()
        val presentation = presentation ?: return
        foreground.value = true
        if (!visibleReported) {
            visibleReported = true
            presentation.onVisible?.invoke()
        }
    }

    override fun onPause() {
        if (presentation != null) foreground.value = false
        super.onPause()
    }

    @Deprecated("Back goes through the same rules as the close button.")
    override fun onBackPressed() {
        onCloseRequested()
    }

    override fun onDestroy() {
        scope.cancel()
        val presentation = presentation
        if (presentation != null) {
            foreground.value = false
            // The web view belongs to the ad, which destroys it; it only leaves this window here.
            (presentation.webView.parent as? ViewGroup)?.removeView(presentation.webView)
            slot.onActivityDestroyed(this, presentationId, isFinishing)
        }
        super.onDestroy()
    }
}
