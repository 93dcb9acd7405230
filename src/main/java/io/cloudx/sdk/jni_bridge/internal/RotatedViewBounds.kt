/*
 * Computes the axis-aligned pixel rectangle that a view covers after rotation about its pivot and
 * translation. The View overload reads the layout and transform values and passes them to the
 * numeric overload, which rotates the four corners and keeps their extremes.
 */
package io.cloudx.sdk.jni_bridge.internal

import android.os.Build
import android.view.View
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Keeps float noise from widening the result by a pixel; for example a maxX of 100.0004 rounds up
 * to 100, not 101.
 */
private const val ROUNDING_EPSILON = 0.001

internal fun rotatedViewBounds(
    left: Int,
    top: Int,
    width: Int,
    height: Int,
    pivotX: Float,
    pivotY: Float,
    rotationDegrees: Float,
    translationX: Float,
    translationY: Float,
): ViewBounds {
    val radians = Math.toRadians(rotationDegrees.toDouble())
    val cosine = cos(radians)
    val sine = sin(radians)
    val local = arrayOf(0 to 0, width to 0, width to height, 0 to height)

    var minX = Double.POSITIVE_INFINITY
    var minY = Double.POSITIVE_INFINITY
    var maxX = Double.NEGATIVE_INFINITY
    var maxY = Double.NEGATIVE_INFINITY

    // Each corner is rotated about the pivot, then shifted by the translation and by left and top;
    // a 100x50 box at 0,0 rotated 90 degrees about (50,25) spans x 25..75 and y -25..75.
    for ((localX, localY) in local) {
        val dx = localX - pivotX
        val dy = localY - pivotY
        val screenX = pivotX + dx * cosine - dy * sine + translationX + left
        val screenY = pivotY + dx * sine + dy * cosine + translationY + top
        minX = min(minX, screenX)
        minY = min(minY, screenY)
        maxX = max(maxX, screenX)
        maxY = max(maxY, screenY)
    }

    return ViewBounds(
        floor(minX + ROUNDING_EPSILON).toInt(),
        floor(minY + ROUNDING_EPSILON).toInt(),
        ceil(maxX - ROUNDING_EPSILON).toInt(),
        ceil(maxY - ROUNDING_EPSILON).toInt(),
    )
}

internal fun rotatedViewBounds(view: View): ViewBounds {
    // isPivotSet exists only from API 28, so on older devices, or when no pivot was set, the
    // view's centre is used.
    val pivotIsSet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && view.isPivotSet
    return rotatedViewBounds(
        left = view.left,
        top = view.top,
        width = view.width,
        height = view.height,
        pivotX = if (pivotIsSet) view.pivotX else view.width / 2f,
        pivotY = if (pivotIsSet) view.pivotY else view.height / 2f,
        rotationDegrees = view.rotation,
        translationX = view.translationX,
        translationY = view.translationY,
    )
}
