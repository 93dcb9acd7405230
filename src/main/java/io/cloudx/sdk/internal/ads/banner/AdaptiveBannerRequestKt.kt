@file:JvmName("AdaptiveBannerRequestKt")

package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXAdViewConfiguration
import io.cloudx.sdk.internal.CXLogger

/**
 * Resolves this configuration's adaptive sizing to the requested width (and maximum height),
 * or null if the configuration is not inline adaptive.
 *
 * @param windowWidthDp returns the current window width in dp, which with [CloudXAdViewConfiguration.AdaptiveType.INLINE]
 * (and no explicit [CloudXAdViewConfiguration.adaptiveWidth]) then serves as the requested width.
 */
internal fun CloudXAdViewConfiguration.resolveAdaptiveRequest(windowWidthDp: () -> Int): AdaptiveBannerRequest? {
    // Only inline adaptive configurations produce a request; every other adaptive type yields
    // null.
    if (adaptiveType != CloudXAdViewConfiguration.AdaptiveType.INLINE) {
        return null
    }

    // An explicit adaptive width wins, so the window width is only read when none is set.
    val widthDp = adaptiveWidth ?: windowWidthDp()
    // Zero or negative widths, including an explicit one, are treated as unavailable, so the
    // request is never sent with a non-positive width.
    if (widthDp <= 0) {
        CXLogger.w("CloudXAdViewConfiguration", "Window width is unavailable ($widthDp dp); using the standard banner width of 320 dp")
    }
    // Fall back to the standard banner width when the window width is unavailable.
    return AdaptiveBannerRequest(widthDp.takeIf { it > 0 } ?: 320, inlineMaximumHeight)
}
