package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.freeze

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import androidx.annotation.VisibleForTesting
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.Schedulers
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * A view that displays a still frame extracted from the local media file at the
 * position given by [freezePositionProvider].
 *
 * The overlay is driven by [isCompleted]. When it becomes true the cached frame is
 * shown; if no frame is captured yet, extraction starts in the background and the
 * frame is shown once it is ready (provided [isCompleted] is still true). The view
 * is hidden again when the signal goes back to false.
 *
 * Extraction results are cached in [capturedFrame] so visibility can be toggled
 * freely without re-running extraction.
 *
 * Lifecycle:
 * - [onAttachedToWindow] begins collecting [isCompleted] emissions in a managed
 *   [CoroutineScope].
 * - [onDetachedFromWindow] cancels the scope and resets extraction state.
 */
@SuppressLint("ViewConstructor")
internal class FreezeFrameView(
    context: Context,
    private val localMediaResourcePath: String,
    private val freezePositionProvider: () -> Long,
    private val isCompleted: StateFlow<Boolean>,
    private val frameExtractor: FreezeFrameCache = DefaultFrameExtractor(),
    private val dispatcher: CoroutineContext = Schedulers.dispatcherProvider().main,
) : ImageView(context) {

    private var scope: CoroutineScope? = null

    /** Cached frame - null until the first successful extraction completes. */
    @VisibleForTesting
    internal var capturedFrame: Bitmap? = null
        private set

    private var isExtracting = false

    internal companion object;

    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        scaleType = ScaleType.FIT_CENTER
        // Starts hidden until isCompleted first emits true and a frame exists.
        visibility = INVISIBLE
    }

    /**
     * Hides the view. The cached frame is retained so the next toggle re-displays
     * instantly.
     */
    private fun hideView() {
        visibility = INVISIBLE
    }

    /**
     * Shows the cached frame if there is one; otherwise starts extraction
     * (idempotent) and shows the frame once ready.
     */
    private fun showFrame() {
        capturedFrame?.let { cached ->
            setImageBitmap(cached)
            visibility = VISIBLE
            return
        }
        // Repeated true emissions during a slow extraction must not launch a second job.
        if (isExtracting) return

        // Without an attached scope nothing can run; isExtracting stays false so a later attach
        // can still start extraction.
        val currentScope = scope ?: return
        isExtracting = true

        currentScope.launch {
            // The position is read when extraction starts, not when the view was built, so it
            // reflects playback at completion.
            val frame = frameExtractor.extractFrameBuffer(localMediaResourcePath, freezePositionProvider())
            // Cleared before the checks below so a failed or discarded extraction can be retried
            // on the next true emission.
            isExtracting = false

            if (frame == null) {
                MolocoLogger.info("FreezeFrameOverlay", "[freeze] no frame extracted — overlay stays hidden")
                return@launch
            }

            // The signal may have flipped back to false during extraction; showing the frame then
            // would leave it visible incorrectly.
            if (!isCompleted.value) return@launch

            // Only a frame shown while completed is cached, so a discarded result is extracted
            // again next time.
            capturedFrame = frame
            setImageBitmap(frame)
            visibility = VISIBLE
        }
    }

    /**
     * Starts collecting [isCompleted] and toggling the view's visibility. Creates a
     * fresh [CoroutineScope] so the view can be re-attached after a previous
     * detach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // SupervisorJob keeps a failing child from cancelling the collector; the dispatcher, main
        // by default, matters because view properties are set inside these coroutines.
        val newScope = CoroutineScope(SupervisorJob() + dispatcher)
        scope = newScope

        newScope.launch {
            isCompleted.collect { shouldShow ->
                if (shouldShow) {
                    showFrame()
                } else {
                    hideView()
                }
            }
        }
    }

    /**
     * Cancels the managed scope on detach and clears extraction state so stale
     * jobs are not left running on a detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        scope?.cancel()
        scope = null
        // A job cancelled on detach never reaches its own reset, so the flag is cleared here to
        // allow extraction after re-attach.
        isExtracting = false
    }
}
