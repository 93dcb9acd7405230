package io.cloudx.sdk.internal.renderer.vast

import android.content.Context

/** Loads the VAST video HTML template from assets, caching it after the first read. */
internal object VastVideoHtmlAsset {
    private const val ASSET_NAME = "cloudx_vast_video.html"

    @Volatile
    private var cachedTemplate: String? = null

    /**
     * Double-checked locking: the volatile read skips the lock once cached, and the second check
     * inside avoids reading the asset twice.
     */
    fun load(context: Context): String = cachedTemplate ?: synchronized(this) {
        cachedTemplate ?: context.assets
            .open(ASSET_NAME)
            .bufferedReader()
            .use { it.readText() }
            .also { cachedTemplate = it }
    }
}
