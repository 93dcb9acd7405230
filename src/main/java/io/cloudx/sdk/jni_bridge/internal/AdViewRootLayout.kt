/*
 * Keeps rotated children of this frame out of the transparent region the window gathers. After the
 * superclass fills the region, each visible, rotated, non-empty child's rotated bounding box,
 * shifted by this layout's window position, is subtracted from it.
 */
package io.cloudx.sdk.jni_bridge.internal

import android.content.Context
import android.graphics.Region
import android.view.View
import android.widget.FrameLayout

internal class AdViewRootLayout(context: Context) : FrameLayout(context) {
    /**
     * Reused buffer for getLocationInWindow so each pass does not allocate.
     */
    private val windowLocation = IntArray(2)

    override fun gatherTransparentRegion(region: Region?): Boolean {
        val hasTransparentPixels = super.gatherTransparentRegion(region)
        // There is no region to edit, so only the superclass result matters.
        if (region == null) {
            return hasTransparentPixels
        }

        getLocationInWindow(windowLocation)

        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility != View.VISIBLE ||
                child.rotation == 0f ||
                child.width == 0 ||
                child.height == 0
            ) {
                continue
            }

            // Exclude the rotated child's bounding box from the transparent region
            val bounds = rotatedViewBounds(child)
            region.op(
                bounds.left + windowLocation[0],
                bounds.top + windowLocation[1],
                bounds.right + windowLocation[0],
                bounds.bottom + windowLocation[1],
                Region.Op.DIFFERENCE,
            )
        }

        return hasTransparentPixels
    }
}
