package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import kotlin.time.Duration

/**
 * Presents a fullscreen MRAID ad.
 */
internal interface FullscreenPresenter {
    /**
     * Shows the fullscreen ad.
     * 
     * @param context Context used to present the ad
     * @param webView WebView to display
     * @param closeButtonDelay Delay before showing close button
     * @param onVisible Optional callback for when the ad becomes visible
     */
    suspend fun present(
        context: Context,
        webView: MraidWebView,
        closeButtonDelay: Duration,
        onVisible: (() -> Unit)?,
    )
}
