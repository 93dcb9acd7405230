package io.cloudx.sdk.internal.renderer.vast

import android.content.Context

/** Renders a prepared VAST surface and reports user-intent events through [VastPresentation.Listener]. */
internal interface VastPresenter {
    /** Displays [presentation]'s surface, reporting user intent through its listener. */
    public suspend fun present(context: Context, presentation: VastPresentation)
}
