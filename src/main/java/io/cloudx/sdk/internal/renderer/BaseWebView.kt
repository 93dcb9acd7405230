package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView

/**
 * [WebView] base shared by the renderer's ad surfaces (MRAID and the VAST player page).
 * [destroy] detaches the view at once but defers the real `WebView.destroy()` by
 * [omidFlushDelayMs], so OMID JavaScript that is still running has time to finish.
 */
open class BaseWebView(context: Context) : WebView(context.applicationContext) {

    /**
     * Delay before the deferred `WebView.destroy()` runs. Subclasses may override it.
     */
    protected open val omidFlushDelayMs: Long = DEFAULT_OMID_FLUSH_DELAY_MS

    /**
     * Set before the delayed post so a second destroy() during the flush window cannot post
     * super.destroy() twice.
     */
    private var destroyScheduled = false

    override fun destroy() {
        // Only the first call schedules the teardown; later calls do nothing.
        if (destroyScheduled) return
        destroyScheduled = true

        // Detach from the view tree right away; the real destroy follows after the delay.
        (parent as? ViewGroup)?.removeView(this)
        removeAllViews()
        // Posted to the main looper so the real teardown runs on the UI thread no matter which
        // thread called destroy().
        Handler(Looper.getMainLooper()).postDelayed({
            super.destroy()
        }, omidFlushDelayMs)
    }

    /**
     * Subclasses pick one of these for omidFlushDelayMs; the default applies when they do not
     * override it.
     */
    companion object {
        /** ~1 s: the small OMID flush window for impression events. */
        const val DEFAULT_OMID_FLUSH_DELAY_MS = 1_000L

        /** ~3 s: enough for OMID fullscreen lifecycle flush. */
        const val FULLSCREEN_OMID_FLUSH_DELAY_MS = 3_000L
    }
}
