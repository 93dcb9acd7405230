/*
 * Checks how far the manager shifts a banner sideways after a quarter turn, and how position names
 * are parsed. Robolectric supplies a real View, so the rotation and size come from the framework.
 */
package io.cloudx.sdk.jni_bridge.internal

import android.view.View
import io.cloudx.sdk.jni_bridge.AdViewPosition
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Where the bridge puts a vertical banner: turned about its centre, then pulled flush to its edge. */
@RunWith(RobolectricTestRunner::class)
class JniAdViewManagerTest {

    private fun laidOutBanner(rotation: Float) = View(RuntimeEnvironment.getApplication()).apply {
        // Laying the view out at 320x50 gives it a real width and height, so its default pivot is
        // its centre (160, 25).
        layout(0, 0, 320, 50)
        this.rotation = rotation
    }

    @Test
    fun verticalBannersSitFlushWithTheirEdge() {
        val manager = JniAdViewManager()
        val left = laidOutBanner(90f)
        manager.onWindowInsetsChanged(left)
        // After a quarter turn the banner stands 50 wide, so it moves (320 - 50) / 2 = 135 pixels.
        // A +90 turn moves it by a negative amount and a -90 turn by a positive one.
        assertEquals(-135f, left.translationX)
        val right = laidOutBanner(-90f)
        manager.onWindowInsetsChanged(right)
        assertEquals(135f, right.translationX)
        val horizontal = laidOutBanner(0f)
        manager.onWindowInsetsChanged(horizontal)
        assertEquals(0f, horizontal.translationX)
    }

    @Test
    fun anUnknownPositionNameFallsBackToBottomCenter() {
        // The lower-case "topright" still maps to TopRight, so matching ignores case.
        assertEquals(AdViewPosition.TopRight, AdViewPosition.fromString("topright"))
        assertEquals(AdViewPosition.BottomCenter, AdViewPosition.fromString("middle"))
    }
}
