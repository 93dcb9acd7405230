/*
 * Wraps the cached bid reuse stop call as a no-argument function.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuse

internal class CachedBidReuseStop(private val reuse: CachedBidReuse) : () -> Unit {
    override fun invoke() { reuse.stop() }
}
