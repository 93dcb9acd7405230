package io.cloudx.sdk.internal.common

/** The visible part of a tracked view, in the view's own pixels: origin and size. */
data class ViewExposureRectangle(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
) {
    companion object {
        /** Nothing visible. */
        val none = ViewExposureRectangle(0, 0, 0, 0)
    }
}
