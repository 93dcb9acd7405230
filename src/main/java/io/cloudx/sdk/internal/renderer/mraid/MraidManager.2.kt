package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.common.ViewExposure

/**
 * Encodes a Kotlin string as a single-quoted JavaScript argument.
 *
 * Escapes backslashes, single quotes, newlines, and carriage returns.
 *
 * @return The string wrapped in single quotes with special characters escaped.
 */
internal fun String.toJavaScriptArgument(): String =
    "'${
        this
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }'"

/**
 * Serializes the exposure state to a JSON object string.
 *
 * Converts pixel dimensions to density-independent pixels (DIP) using the provided [density].
 *
 * @return JSON string with the exposed percentage, the visible rectangle and null occlusion rectangles.
 */
internal fun ViewExposure.toJavaScriptArgument(density: Float): String {

    // Integer division truncates, so 301 px at density 2.0 gives 150 DIP rather than 150.5.
    fun Int.toDensityIndependentPixels() = (this / density).toInt()

    // The percentage is written as given, with no density scaling.
    val exposedPercentage = "\"exposedPercentage\":${this.exposedPercentage},"
    val visibleRectangleX = "\"x\":${visibleRectangle.x.toDensityIndependentPixels()},"
    val visibleRectangleY = "\"y\":${visibleRectangle.y.toDensityIndependentPixels()},"
    val visibleRectangleWidth = "\"width\":${visibleRectangle.width.toDensityIndependentPixels()},"
    // Height has no trailing comma because it closes the visibleRectangle object.
    val visibleRectangleHeight = "\"height\":${visibleRectangle.height.toDensityIndependentPixels()}"

    // occlusionRectangles is always null here; only the visible rectangle is reported.
    return "{" +
            exposedPercentage +
            "\"visibleRectangle\":{$visibleRectangleX$visibleRectangleY$visibleRectangleWidth$visibleRectangleHeight}," +
            "\"occlusionRectangles\":null" +
            "}"
}
