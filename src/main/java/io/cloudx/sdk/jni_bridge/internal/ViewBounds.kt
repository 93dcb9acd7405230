/*
 * Integer edges of a rectangle, as returned by rotatedViewBounds.
 */
package io.cloudx.sdk.jni_bridge.internal

internal data class ViewBounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
