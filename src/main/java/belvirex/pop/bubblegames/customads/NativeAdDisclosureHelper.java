/*
 * Sizes and positions the AdChoices view with id native_ad_choices in native ad templates, and
 * registers it with a NativeAdView. One preset is a 48 dp box with 6 dp padding; the banner preset
 * is a 16 dp box with no padding. For banners, AdChoices is also pinned to the top-start corner
 * and the attribution label to the top-end, with negative margins cancelling the banner's padding.
 * Each adjustment runs at once and again in a posted runnable on the UI thread.
 */
package belvirex.pop.bubblegames.customads;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public final class NativeAdDisclosureHelper {

    private static final String TAG = "NativeAdDisclosure";

    /**
     * Full-template box size and inner padding in dp.
     */
    private static final float ADCHOICES_BOX_DP = 48f;
    private static final float ADCHOICES_INNER_PADDING_DP = 6f;
    /**
     * Public so callers can use the banner box size. applyAdChoicesDisplayBoxAfterNativeBound also
     * compares against it to detect the banner preset.
     */
    public static final float NATIVE_BANNER_ADCHOICES_BOX_DP = 16f;
    private static final float NATIVE_BANNER_ADCHOICES_INNER_PADDING_DP = 0f;

    private NativeAdDisclosureHelper() {
    }

    public static void applyAdChoicesDisplayBoxAfterNativeBound(@NonNull View templateRoot) {
        applyAdChoicesDisplayBoxAfterNativeBound(templateRoot, ADCHOICES_BOX_DP, ADCHOICES_INNER_PADDING_DP);
    }

    /**
     * Banner max：须在绑定 View 层级后调用（含 post 一帧后再次调整边距）。
     */
    public static void applyNativeBannerAdChoicesDisplayBoxAfterNativeBound(@NonNull View templateRoot) {
        applyAdChoicesDisplayBoxAfterNativeBound(templateRoot, NATIVE_BANNER_ADCHOICES_BOX_DP,
                NATIVE_BANNER_ADCHOICES_INNER_PADDING_DP);
        applyNativeBannerTopOverlayEdgeMargins(templateRoot);
        // Run again after posting, so the margins follow the padding in effect once the view
        // hierarchy has been laid out.
        templateRoot.post(() -> applyNativeBannerTopOverlayEdgeMargins(templateRoot));
    }

    /**
     * Banner max：顶部左钩子吸 start、右信息吸 end，均吸顶（top=-paddingTop）。
     */
    static void applyNativeBannerTopOverlayEdgeMargins(@NonNull View host) {
        final View banner;
        // The host may be the banner view itself or a parent that contains it. If neither holds
        // it, nothing changes.
        if (host.getId() == R.id.native_banner_view) {
            banner = host;
        } else {
            banner = host.findViewById(R.id.native_banner_view);
        }
        if (banner == null) {
            return;
        }
        final int pl = banner.getPaddingStart();
        final int pe = banner.getPaddingEnd();
        final int pt = banner.getPaddingTop();
        View ac = banner.findViewById(R.id.native_ad_choices);
        if (ac != null) {
            ViewGroup.LayoutParams lp = ac.getLayoutParams();
            if (lp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                flp.gravity = Gravity.TOP | Gravity.START;
                // A negative margin equal to the padding puts the view flush with the edge.
                // Example: start padding 12 px gives margin -12, so AdChoices starts at the
                // banner's outer edge.
                flp.setMarginStart(-pl);
                flp.setMarginEnd(0);
                flp.topMargin = -pt;
                flp.bottomMargin = 0;
                ac.setLayoutParams(flp);
                // Clears any translation so the margins alone decide the position.
                try {
                    ac.setTranslationX(0f);
                    ac.setTranslationY(0f);
                } catch (Throwable ignored) {
                }
            }
        }
        // Same treatment, mirrored to the top-end corner for the attribution label.
        View attr = banner.findViewById(R.id.native_banner_ad_attribution);
        if (attr != null) {
            ViewGroup.LayoutParams lp = attr.getLayoutParams();
            if (lp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                flp.gravity = Gravity.TOP | Gravity.END;
                flp.setMarginEnd(-pe);
                flp.setMarginStart(0);
                flp.topMargin = -pt;
                flp.bottomMargin = 0;
                attr.setLayoutParams(flp);
                try {
                    attr.setTranslationX(0f);
                    attr.setTranslationY(0f);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Registers the layout's AdChoicesView with the ad view. If the id is missing or is another
     * view type, it only logs a warning and binds nothing.
     */
    public static void bindOfficialAdChoices(
            @NonNull com.google.android.gms.ads.nativead.NativeAdView adView,
            @NonNull View templateRoot) {
        View official = templateRoot.findViewById(R.id.native_ad_choices);
        if (official instanceof com.google.android.gms.ads.nativead.AdChoicesView) {
            adView.setAdChoicesView((com.google.android.gms.ads.nativead.AdChoicesView) official);
        } else if (official != null) {
            Log.w(TAG, "native_ad_choices is not AdChoicesView: " + official.getClass().getName());
        } else {
            Log.w(TAG, "Missing R.id.native_ad_choices in layout; AdChoices will not be bound.");
        }
    }

    private static void applyAdChoicesDisplayBoxAfterNativeBound(
            @NonNull View templateRoot,
            final float boxMinDp,
            final float innerPaddingDp) {
        View acVisual = templateRoot.findViewById(R.id.native_ad_choices);
        // Views of any other type are left untouched.
        if (!(acVisual instanceof com.google.android.gms.ads.nativead.AdChoicesView)) {
            return;
        }
        final com.google.android.gms.ads.nativead.AdChoicesView adChoicesView =
                (com.google.android.gms.ads.nativead.AdChoicesView) acVisual;
        Runnable applyDisplayBox = new Runnable() {
            @Override
            public void run() {
                float density = adChoicesView.getResources().getDisplayMetrics().density;
                // Converts dp to px, rounding to nearest. Example: 48 dp at density 2.75 gives 132
                // + 0.5, which casts to 132 px.
                int boxPx = (int) (boxMinDp * density + 0.5f);
                adChoicesView.setMinimumWidth(boxPx);
                adChoicesView.setMinimumHeight(boxPx);
                ViewGroup.LayoutParams lp = adChoicesView.getLayoutParams();
                if (lp instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                    // Both the minimum size and the layout size are set, so the view occupies
                    // exactly the square box.
                    flp.width = boxPx;
                    flp.height = boxPx;
                    adChoicesView.setLayoutParams(flp);
                } else if (lp != null) {
                    lp.width = boxPx;
                    lp.height = boxPx;
                    adChoicesView.setLayoutParams(lp);
                }
                int padPx = (int) (innerPaddingDp * density + 0.5f);
                adChoicesView.setPaddingRelative(padPx, padPx, padPx, padPx);
                adChoicesView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // The banner preset is recognized only by its box size. Any call with 16 dp also
                // realigns the banner margins.
                if (boxMinDp == NATIVE_BANNER_ADCHOICES_BOX_DP) {
                    applyNativeBannerTopOverlayEdgeMargins(templateRoot);
                }
            }
        };
        // Applied now for the first frame and again after posting, once layout has run.
        applyDisplayBox.run();
        adChoicesView.post(applyDisplayBox);
    }
}
