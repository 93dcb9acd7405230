package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.common.ViewExposure

/** The last viewability and exposure sent to the creative, replayed once the page has loaded. */
internal class CachedMraidSignals {
    var lastViewability: Boolean? = null
    var lastExposure: ViewExposure? = null

    fun reset() {
        lastViewability = null
        lastExposure = null
    }
}
