package io.cloudx.sdk.internal.renderer.vast

import android.content.Context

// The presenter that hosts a VAST ad in `VastAdActivity`.
internal fun VastAdActivity.Companion.asVastPresenter(): VastPresenter = object : VastPresenter {
    override suspend fun present(context: Context, presentation: VastPresentation) {
        // Delegates to the companion's show; the presenter carries no state of its own.
        show(context, presentation)
    }
}
