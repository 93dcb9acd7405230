/*
 * Computes an alpha between 0 and 1 from the share of a view that an image, scaled to fit inside
 * it, leaves uncovered.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.blur;

import kotlin.ranges.RangesKt;

public final class BlurAlphaCalculator {

    public static final BlurAlphaCalculator INSTANCE = new BlurAlphaCalculator();

    public final float calculateAlpha(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
        // Any non-positive dimension returns 0, which also avoids dividing by zero.
        if (imageWidth <= 0 || imageHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return 0.0f;
        }
        // The smaller ratio keeps the whole image inside the view. For example, a 100x100 image in
        // a 200x100 view gives scale 1 and covers 10000 of 20000 pixels, so alpha is 0.5.
        float scale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
        return RangesKt.coerceIn(1.0f - (((imageWidth * scale) * (imageHeight * scale)) / ((float) viewWidth * viewHeight)), 0.0f, 1.0f);
    }
}
