/*
 * Names the nine placements of an ad view on a three-by-three grid and parses a placement from a
 * native string.
 */
package io.cloudx.sdk.jni_bridge

import io.cloudx.sdk.internal.CXLogger

enum class AdViewPosition {
    TopLeft,
    TopCenter,
    TopRight,
    CenterLeft,
    Centered,
    CenterRight,
    BottomLeft,
    BottomCenter,
    BottomRight;

    companion object {
        private val logger = CXLogger.forComponent("AdViewPosition")

        /**
         * Matching ignores case, so "bottomright" gives BottomRight; an unknown name logs a
         * warning that lists every valid name and yields BottomCenter.
         */
        fun fromString(value: String): AdViewPosition {
            return AdViewPosition.entries.find { it.name.equals(value, ignoreCase = true) }
                ?: run {
                    logger.w("Invalid AdViewPosition: $value. Falling back to BottomCenter. Valid values: ${AdViewPosition.entries.joinToString { it.name }}")
                    AdViewPosition.BottomCenter
                }
        }
    }
}
