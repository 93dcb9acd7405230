/*
 * Double-checked locking lets callers skip the lock once the text is cached, and the second check
 * inside the lock keeps concurrent first callers from reading the asset twice.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import java.io.BufferedReader
import java.io.IOException

/**
 * Loads the bundled `assets/cloudx_mraid.js` once and caches the text for
 * reuse across the process.
 */
internal object MraidJavaScriptAsset {

    private const val ASSET_NAME = "cloudx_mraid.js"

    @Volatile
    private var cachedTemplate: String? = null

    @Throws(IOException::class)
    fun load(context: Context): String {
        cachedTemplate?.let { return it }
        synchronized(this) {
            cachedTemplate?.let { return it }
            // If opening or reading throws, nothing is cached, so the next call tries again.
            val loaded = context.assets.open(ASSET_NAME).bufferedReader().use(BufferedReader::readText)
            cachedTemplate = loaded
            return loaded
        }
    }
}
