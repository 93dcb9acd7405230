/*
 * Pairs the share of a view that is on screen with its visible rectangle; none is a shared
 * zero-exposure value.
 */
package io.cloudx.sdk.internal.common

data class ViewExposure(
    val exposedPercentage: Float,
    val visibleRectangle: ViewExposureRectangle,
) {
    companion object {
        private val None = ViewExposure(0f, ViewExposureRectangle.none)

        val none: ViewExposure
            get() = None
    }
}
