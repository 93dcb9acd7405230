package belvirex.pop.bubblegames.customads;

import android.graphics.Outline;
import android.view.View;
import android.widget.ImageView;

/**
 * Rounds the corners of a template's icon view: the view is clipped to a rounded rectangle whose
 * corner radius is a fifth of its shorter side, so any icon the ad brings is drawn rounded.
 */
public final class NativeAdIconRoundHelper {

    private NativeAdIconRoundHelper() {
    }

    /**
     * A null view (a layout without an icon) is left alone.
     */
    public static void apply(ImageView iconView) {
        if (iconView == null) {
            return;
        }
        iconView.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int w = view.getWidth();
                int h = view.getHeight();
                // Read at outline time, so the radius follows the laid-out size: a 60x40 view gets
                // an 8 px radius.
                outline.setRoundRect(0, 0, w, h, Math.min(w, h) / 5f);
            }
        });
        // Without clipping, the outline would shape only the shadow and not the drawn icon.
        iconView.setClipToOutline(true);
    }
}
