/*
 * Names the two side placements of a vertical ad view and parses one from a native string.
 */
package io.cloudx.sdk.jni_bridge

import io.cloudx.sdk.internal.CXLogger

enum class AdViewVerticalPosition {
    Left,
    Right;

    companion object {
        private val logger = CXLogger.forComponent("AdViewVerticalPosition")

        /**
         * Matching ignores case, so "RIGHT" gives Right; any other string logs a warning and
         * yields Left.
         */
        fun fromString(value: String): AdViewVerticalPosition {
            return entries.find { it.name.equals(value, ignoreCase = true) }
                ?: run {
                    logger.w(
                        "Invalid AdViewVerticalPosition: $value. Falling back to Left. Valid values: ${entries.joinToString { it.name }}"
                    )
                    AdViewVerticalPosition.Left
                }
        }
    }
}
