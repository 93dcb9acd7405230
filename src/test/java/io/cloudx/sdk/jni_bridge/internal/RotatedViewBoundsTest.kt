package io.cloudx.sdk.jni_bridge.internal

import org.junit.Assert.assertEquals
import org.junit.Test

/** The box a vertical banner occupies on screen, as AdViewRootLayout cuts it out of the window's transparent region. */
class RotatedViewBoundsTest {

    @Test
    fun quarterTurnsAboutTheCentreSwapWidthAndHeight() {
        // The left-edge banner turns +90 degrees, the right-edge one -90: both stand 50 wide, 100 tall.
        assertEquals(ViewBounds(25, -25, 75, 75), rotatedViewBounds(0, 0, 100, 50, 50f, 25f, 90f, 0f, 0f))
        // -90 gives the same box as +90, because a quarter turn about the centre covers the same
        // footprint either way.
        assertEquals(ViewBounds(25, -25, 75, 75), rotatedViewBounds(0, 0, 100, 50, 50f, 25f, -90f, 0f, 0f))
    }

    @Test
    fun layoutPositionAndTranslationMoveTheBox() {
        // A 320x50 banner laid out at (10, 200), turned 90 degrees and shifted flush left by (320-50)/2.
        assertEquals(
            ViewBounds(10, 65, 60, 385),
            rotatedViewBounds(10, 200, 320, 50, 160f, 25f, 90f, -135f, 0f),
        )
    }

    @Test
    fun aPivotAtTheCornerTurnsAboutThatCorner() {
        // About pivot (0,0), the 100x50 view swings to x -50..0 and y 0..100.
        assertEquals(ViewBounds(-50, 0, 0, 100), rotatedViewBounds(0, 0, 100, 50, 0f, 0f, 90f, 0f, 0f))
    }

    @Test
    fun anUnrotatedViewKeepsItsLayoutBounds() {
        assertEquals(ViewBounds(5, 7, 105, 57), rotatedViewBounds(5, 7, 100, 50, 50f, 25f, 0f, 0f, 0f))
    }
}
