/*
 * Produces a downscaled Drawable of an end-card WebView. On API 26 and later, when an Activity is
 * found and the view is attached, it waits for a fresh frame and copies the view's window region
 * with PixelCopy. Otherwise, or if the copy fails or times out, it draws the view into a bitmap
 * instead. The current() check runs before each stage, and a black ColorDrawable is returned once
 * it reports false. Listener and copy callbacks run on the main looper.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.FrameMetrics
import android.view.Gravity
import android.view.PixelCopy
import android.view.View
import android.view.Window
import android.webkit.WebView
import androidx.annotation.RequiresApi
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume

/**
 * Captures a scaled snapshot of an end-card web view, preferring a composited window copy and
 * falling back to drawing the view into a bitmap.
 */
internal object EndCardCompositionSnapshot {
    /**
     * Returns a snapshot drawable of [view]; a black cover is returned when the view is no longer
     * [current] or the capture fails.
     */
    suspend fun capture(view: WebView, current: () -> Boolean): Drawable? {
        val maxBitmapSize = 720f
        // The longer side is capped at 720 px without upscaling. For example, a 1440x2560 view
        // gives 720/2560 = 0.28125 and a 405x720 bitmap, while a 300x200 view keeps scale 1. The
        // coerceAtLeast(1) avoids dividing by zero for an unmeasured view.
        val scale = minOf(
            1f,
            maxBitmapSize / maxOf(view.width, view.height).coerceAtLeast(1)
        )

        // Scaled bitmap of the view's size, at least 1x1.
        fun bitmap(): Bitmap = Bitmap.createBitmap(
            (view.width * scale).toInt().coerceAtLeast(1),
            (view.height * scale).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )

        try {
            // Uses the first view in the parent chain whose context unwraps to an Activity,
            // because PixelCopy needs that Activity's Window.
            val activity = generateSequence(view as View) { it.parent as? View }
                .mapNotNull { it.context.activity() }.firstOrNull()
            val copied = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    activity != null && view.isAttachedToWindow && current()
            ) {
                // Returns null after 250 ms, which sends control to the canvas-drawing fallback
                // below.
                withTimeoutOrNull(250L) {
                    // Yield once, then wait for a frame issued after this request before copying.
                    yield()
                    awaitWindowFrame(activity.window, view)
                    // Re-checked after the frame wait, since the view may have stopped being
                    // current meanwhile.
                    if (!current()) return@withTimeoutOrNull null
                    val bitmap = bitmap()
                    val position = IntArray(2)
                    view.getLocationInWindow(position)
                    // The source rect is in window coordinates at full size. PixelCopy scales it
                    // into the smaller destination bitmap.
                    val source = Rect(position[0], position[1], position[0] + view.width, position[1] + view.height)
                    suspendCancellableCoroutine<Bitmap?> { continuation ->
                        try {
                            PixelCopy.request(
                                activity.window,
                                source,
                                bitmap,
                                PixelCopy.OnPixelCopyFinishedListener { copyResult ->
                                    if (copyResult == PixelCopy.SUCCESS && current() && continuation.isActive) {
                                        // If the continuation is cancelled before the value is
                                        // delivered, the bitmap is recycled instead of leaking.
                                        continuation.resume(bitmap) { _, abandoned, _ -> abandoned.recycle() }
                                    } else {
                                        // A failed or stale copy leaves the bitmap unused, so it
                                        // is freed here.
                                        bitmap.recycle()
                                        if (continuation.isActive) continuation.resume(null)
                                    }
                                },
                                Handler(Looper.getMainLooper())
                            )
                        } catch (_: Exception) {
                            // If request throws, the listener never fires, so cleanup and
                            // resumption must happen here.
                            bitmap.recycle()
                            if (continuation.isActive) continuation.resume(null)
                        }
                    }
                }
            } else {
                null
            }
            if (copied != null) {
                return BitmapDrawable(view.resources, copied)
                    .apply { gravity = Gravity.FILL_VERTICAL or Gravity.FILL_HORIZONTAL }
            }
            if (!current()) return ColorDrawable(Color.BLACK)
            val bitmap = bitmap()
            Canvas(bitmap).run {
                // Scales the canvas so the full-size drawing fits the scaled bitmap.
                scale(scale, scale)
                view.draw(this)
            }
            return BitmapDrawable(view.resources, bitmap)
                .apply { gravity = Gravity.FILL_VERTICAL or Gravity.FILL_HORIZONTAL }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a black cover.
            throw e
        } catch (_: OutOfMemoryError) {
            // Covers bitmap allocation failing for large views.
            return ColorDrawable(Color.BLACK)
        } catch (_: Exception) {
            return ColorDrawable(Color.BLACK)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private suspend fun awaitWindowFrame(window: Window, view: View) = suspendCancellableCoroutine<Unit> { continuation ->
        val requestedAt = System.nanoTime()
        val handler = Handler(Looper.getMainLooper())
        val listener = object : Window.OnFrameMetricsAvailableListener {
            // Makes detach idempotent and ignores callbacks that were already queued after
            // removal.
            private var registered = true

            fun detach() {
                if (!registered) return
                registered = false
                window.removeOnFrameMetricsAvailableListener(this)
            }

            override fun onFrameMetricsAvailable(
                window: Window,
                metrics: FrameMetrics,
                dropCount: Int
            ) {
                if (!registered) return
                val intendedVsync = metrics.getMetric(FrameMetrics.INTENDED_VSYNC_TIMESTAMP)
                if (intendedVsync >= requestedAt) {
                    detach()
                    if (continuation.isActive) continuation.resume(Unit)
                }
            }
        }
        window.addOnFrameMetricsAvailableListener(listener, handler)
        continuation.invokeOnCancellation {
            // Cancellation handlers may run on any thread, so removal is posted to the same main
            // handler that delivers callbacks.
            handler.post { listener.detach() }
        }
        // Forces a new frame even when the content is static; otherwise no metrics may arrive
        // until the timeout.
        view.rootView.invalidate()
    }

    private fun Context.activity(): Activity? = when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.takeIf { it !== this }?.activity()
        else -> null
    }
}
