/*
 * Maps a view between its own coordinates and screen coordinates when its ancestors turn it by a
 * multiple of 90 degrees. totalAxisAlignedRotationOf sums the rotations up the parent chain and
 * returns null when the total is not a quarter turn or the mapping would be skewed. The rotation
 * the other two functions take is expected to be 0, 90, 180 or 270, as that function returns; any
 * other value falls to the unrotated branch. screenFootprintOf builds the view's screen rectangle,
 * and mapVisibleRectToLocal turns a visible screen rectangle back into view-local coordinates.
 */
package io.cloudx.sdk.internal.common

import android.graphics.Rect
import android.view.View
import kotlin.math.roundToInt
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Screen-space geometry helpers: the tracked view's [screenFootprintOf] in screen coordinates,
 * the [totalAxisAlignedRotationOf] bailout, and the inverse [mapVisibleRectToLocal] mapping.
 */
internal object ViewScreenGeometry {
    // Tolerance for "effectively axis-aligned".
    private const val ROTATION_EPSILON_DEGREES = 0.01f
    private const val SCALE_EPSILON = 0.01f

    fun mapVisibleRectToLocal(
        visible: Rect,
        footprint: Rect,
        totalRotation: Int,
        width: Int,
        height: Int,
    ): ViewExposureRectangle? {
        // Clip the visible rect to the footprint so the mapped result is guaranteed in-bounds
        val cL = max(visible.left, footprint.left)
        val cT = max(visible.top, footprint.top)
        val cR = min(visible.right, footprint.right)
        val cB = min(visible.bottom, footprint.bottom)
        // An empty overlap means no part of the view is shown.
        if (cR <= cL || cB <= cT) return null

        // Insets of the clipped rect relative to the footprint (screen px)
        val l = cL - footprint.left
        val t = cT - footprint.top
        val r = footprint.right - cR
        val b = footprint.bottom - cB

        val mL: Int; val mT: Int; val mR: Int; val mB: Int
        when (totalRotation) {
            // At 90 degrees the local x axis runs down the screen and the local y axis runs left.
            // Example: width 100, height 50, screen top inset t=20 and the other insets 0 gives
            // the local rect 20,0 to 100,50.
            90 -> { mL = t; mT = r; mR = width - b; mB = height - l }
            180 -> { mL = r; mT = b; mR = width - l; mB = height - t }
            270 -> { mL = b; mT = l; mR = width - t; mB = height - r }
            else -> { mL = l; mT = t; mR = width - r; mB = height - b }
        }

        // Real-view coords in 0..width x 0..height
        val left = mL.coerceIn(0, width)
        val top = mT.coerceIn(0, height)
        val right = mR.coerceIn(left, width)
        val bottom = mB.coerceIn(top, height)
        if (right <= left || bottom <= top) return null
        return ViewExposureRectangle(left, top, right - left, bottom - top)
    }

    fun screenFootprintOf(
        screenLocationOfTopLeft: IntArray,
        width: Int,
        height: Int,
        rotationDegrees: Int,
    ): Rect {
        // The location is where the view's local origin lands on screen; after rotation that is
        // not the footprint's top-left, e.g. at 180 it is the bottom-right corner.
        val x = screenLocationOfTopLeft[0]
        val y = screenLocationOfTopLeft[1]

        val footprintScreen = Rect()
        when (rotationDegrees) {
            90 -> {
                // A 90-degree turn swaps the extents, so the footprint is height wide and width
                // tall, lying left of the origin.
                footprintScreen.left = x - height
                footprintScreen.top = y
                footprintScreen.right = x
                footprintScreen.bottom = y + width
            }

            180 -> {
                footprintScreen.left = x - width
                footprintScreen.top = y - height
                footprintScreen.right = x
                footprintScreen.bottom = y
            }

            270 -> {
                footprintScreen.left = x
                footprintScreen.top = y - width
                footprintScreen.right = x + height
                footprintScreen.bottom = y
            }

            else -> {
                footprintScreen.left = x
                footprintScreen.top = y
                footprintScreen.right = x + width
                footprintScreen.bottom = y + height
            }
        }
        return footprintScreen
    }

    fun totalAxisAlignedRotationOf(view: View): Int? {
        var total = view.rotation
        var ancestor: View? = view.parent as? View
        while (ancestor != null) {
            total += ancestor.rotation
            ancestor = ancestor.parent as? View
        }
        // Normalize accumulated rotation into [0, 360).
        val normalized = (((total % 360f) + 360f) % 360f)
        // 89.995 rounds to one quarter and passes the tolerance, while 45 rounds to one quarter
        // but is 45 degrees off, so it returns null.
        val nearestQuarter = (normalized / 90f).roundToInt()
        if (abs(normalized - nearestQuarter * 90f) > ROTATION_EPSILON_DEGREES) {
            return null
        }
        // A total near 360 rounds to quarter 4, which the modulo turns into 0.
        val degrees = (nearestQuarter % 4) * 90
        // With no rotation, the scale and tilt checks below are skipped.
        if (degrees == 0) return 0
        var node: View? = view
        while (node != null) {
            // Any view up the chain that is scaled or tilted around X or Y makes the footprint
            // differ from the plain width and height, so the mapping is abandoned.
            if (abs(node.scaleX - 1f) > SCALE_EPSILON ||
                abs(node.scaleY - 1f) > SCALE_EPSILON ||
                abs(node.rotationX) > SCALE_EPSILON ||
                abs(node.rotationY) > SCALE_EPSILON
            ) {
                return null
            }
            node = node.parent as? View
        }
        return degrees
    }
}
