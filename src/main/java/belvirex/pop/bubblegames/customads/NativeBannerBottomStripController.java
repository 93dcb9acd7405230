/*
 * Arranges the bottom media strip of a native banner inside a NativeAdView.
 * applyBottomMultiImageStrip gathers up to three image drawables from the ad and picks one to
 * three columns by comparing the main media aspect ratio with the available width. It then either
 * moves the MediaView into the strip's first cell or fills the three image cells directly, sizes
 * the strip for its parent layout, and makes the strip and its visible cells forward taps to the
 * first visible asset view. clearBottomMediaStrip undoes this by putting the MediaView back in the
 * slot saved in its view tag, hiding the strip and resetting the cells. The scrim alpha is derived
 * from how many strip children are visible, so it reflects whatever state the strip is in when it
 * is called.
 */
package belvirex.pop.bubblegames.customads;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom media strip and scrim overlay handling for native banners: places media in the bottom
 * strip and forwards strip clicks to the asset views of the registered NativeAdView.
 */
final class NativeBannerBottomStripController {

    /**
     * Fills the bottom strip with the MediaView and/or the ad's images, using one to three columns
     * depending on the main media aspect ratio. Clears the strip when there is nothing to show.
     */
    static void applyBottomMultiImageStrip(
            @NonNull NativeAdView adView,
            @NonNull NativeAd ad,
            int heightPx
    ) {
        // The strip must be a LinearLayout because its cells are sized with LinearLayout weights.
        // A missing view or any other type leaves the banner untouched.
        final View stripView = adView.findViewById(R.id.native_banner_bottom_media_strip);
        if (!(stripView instanceof LinearLayout)) {
            return;
        }
        final LinearLayout strip = (LinearLayout) stripView;
        final MediaView mediaView = adView.findViewById(R.id.native_banner_media);
        final ImageView bottomImg0 =
                adView.findViewById(R.id.native_banner_bottom_img0);
        final ImageView bottomImg1 =
                adView.findViewById(R.id.native_banner_bottom_img1);
        final ImageView bottomImg2 =
                adView.findViewById(R.id.native_banner_bottom_img2);
        // All three image cells are required. If any is missing, the method returns before it
        // changes clicks, images or visibility.
        if (bottomImg0 == null || bottomImg1 == null || bottomImg2 == null) {
            return;
        }
        // Drops the listeners left from a previous fill so that only the cells made visible below
        // get rewired at the end.
        clearBottomStripImageCellForwardClicks(adView);
        final ArrayList<Drawable> urlImageDrawables = new ArrayList<>();
        // Collects at most three non-null drawables in ad order, skipping null images and images
        // without a drawable. A throwable from the ad's image list is swallowed, and whatever was
        // collected before it is kept.
        try {
            final List<NativeAd.Image> list = ad.getImages();
            if (list != null) {
                for (NativeAd.Image im : list) {
                    if (im == null) {
                        continue;
                    }
                    final Drawable d = im.getDrawable();
                    if (d != null) {
                        urlImageDrawables.add(d);
                    }
                    if (urlImageDrawables.size() >= 3) {
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // When the image list gave nothing, the single static main image is used so a one-image ad
        // can still fill a column.
        if (urlImageDrawables.isEmpty()) {
            final Drawable static0 = NativeAdMediaOptimizer.nativeBannerStaticMainImageDrawable(ad);
            if (static0 != null) {
                urlImageDrawables.add(static0);
            }
        }
        // With nothing to place, the strip is reset to its hidden default rather than shown empty.
        if (urlImageDrawables.isEmpty() && mediaView == null) {
            clearBottomMediaStrip(adView);
            return;
        }
        // The column count is computed even when a MediaView exists, because it decides both how
        // many image cells sit beside the media and how the media is scaled.
        final int ncol = bottomStripDesiredColumnCount(adView, ad, heightPx);
        if (mediaView != null) {
            // The MediaView takes the first cell in place of img0. It is center-cropped for one or
            // three columns and fit-centered for two.
            attachMediaViewToBottomStripFirstCell(strip, mediaView, bottomImg0, ncol != 2);
            bottomStripSetCellWeight(mediaView, 1f);
            final int n = urlImageDrawables.size();
            // ncol includes the media cell. One column hides both image cells, two shows the first
            // image in img1, and three fills img1 and img2.
            if (ncol == 1) {
                bottomStripHideCell(bottomImg1);
                bottomStripHideCell(bottomImg2);
            } else if (ncol == 2) {
                if (n > 0) {
                    bottomImg1.setImageDrawable(urlImageDrawables.get(0));
                    bottomImg1.setVisibility(View.VISIBLE);
                    bottomStripSetCellWeight(bottomImg1, 1f);
                } else {
                    bottomStripHideCell(bottomImg1);
                }
                bottomStripHideCell(bottomImg2);
            } else {
                if (n > 0) {
                    bottomImg1.setImageDrawable(urlImageDrawables.get(0));
                    bottomImg1.setVisibility(View.VISIBLE);
                    bottomStripSetCellWeight(bottomImg1, 1f);
                } else {
                    bottomStripHideCell(bottomImg1);
                }
                if (n > 1) {
                    bottomImg2.setImageDrawable(urlImageDrawables.get(1));
                    bottomImg2.setVisibility(View.VISIBLE);
                    bottomStripSetCellWeight(bottomImg2, 1f);
                } else if (n == 1) {
                    bottomImg2.setImageDrawable(urlImageDrawables.get(0));
                    bottomImg2.setVisibility(View.VISIBLE);
                    bottomStripSetCellWeight(bottomImg2, 1f);
                } else {
                    bottomStripHideCell(bottomImg2);
                }
            }
            strip.setVisibility(View.VISIBLE);
            applyBottomStripHeight(adView, heightPx);
            wireBottomStripForwardClicks(adView, strip);
            // Runs after the MediaView has been reparented and the strip sized, so the video
            // policy sees the view in its final place.
            NativeAdMediaOptimizer.refreshNativeBannerVideoPolicyAfterMediaViewInStrip(
                    mediaView,
                    ad
            );
            return;
        }
        if (urlImageDrawables.isEmpty()) {
            clearBottomMediaStrip(adView);
            return;
        }
        // Without a MediaView the three ImageViews carry everything. Missing images are filled by
        // repeating earlier ones, so every shown column has a picture.
        final int n = urlImageDrawables.size();
        if (ncol == 1) {
            bottomImg0.setImageDrawable(urlImageDrawables.get(0));
            bottomImg1.setImageDrawable(null);
            bottomImg2.setImageDrawable(null);
            bottomImg0.setVisibility(View.VISIBLE);
            bottomStripHideCell(bottomImg1);
            bottomStripHideCell(bottomImg2);
            bottomStripSetCellWeight(bottomImg0, 1f);
        } else if (ncol == 2) {
            bottomImg0.setImageDrawable(urlImageDrawables.get(0));
            // Two columns with only one image show it twice. With two or more images, the second
            // image goes in img1.
            bottomImg1.setImageDrawable(n >= 2 ? urlImageDrawables.get(1) : urlImageDrawables.get(0));
            bottomImg2.setImageDrawable(null);
            bottomImg0.setVisibility(View.VISIBLE);
            bottomImg1.setVisibility(View.VISIBLE);
            bottomStripHideCell(bottomImg2);
            // img2 ends up GONE with zero width and weight, so the two visible cells split the
            // width equally.
            bottomStripEqualWeightsTwo(bottomImg0, bottomImg1, bottomImg2);
        } else {
            if (n >= 3) {
                bottomImg0.setImageDrawable(urlImageDrawables.get(0));
                bottomImg1.setImageDrawable(urlImageDrawables.get(1));
                bottomImg2.setImageDrawable(urlImageDrawables.get(2));
            } else if (n == 2) {
                bottomImg0.setImageDrawable(urlImageDrawables.get(0));
                bottomImg1.setImageDrawable(urlImageDrawables.get(1));
                bottomImg2.setImageDrawable(urlImageDrawables.get(0));
            } else {
                final Drawable only = urlImageDrawables.get(0);
                bottomImg0.setImageDrawable(only);
                bottomImg1.setImageDrawable(only);
                bottomImg2.setImageDrawable(only);
            }
            bottomImg0.setVisibility(View.VISIBLE);
            bottomImg1.setVisibility(View.VISIBLE);
            bottomImg2.setVisibility(View.VISIBLE);
            bottomStripEqualWeightsThree(bottomImg0, bottomImg1, bottomImg2);
        }
        // Height and click wiring come after the visibility change because both check that the
        // strip is VISIBLE before acting.
        strip.setVisibility(View.VISIBLE);
        applyBottomStripHeight(adView, heightPx);
        wireBottomStripForwardClicks(adView, strip);
    }

    /**
     * Collapses a cell to zero width and zero weight before hiding it, so the weighted siblings
     * share the whole row. Views whose params are not LinearLayout params are only hidden, and
     * null is ignored.
     */
    private static void bottomStripHideCell(@Nullable View v) {
        if (v == null) {
            return;
        }
        final ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            final LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
            llp.width = 0;
            llp.weight = 0f;
            v.setLayoutParams(llp);
        }
        try {
            v.setVisibility(View.GONE);
        } catch (Throwable ignored) {
        }
    }

    private static void bottomStripEqualWeightsThree(
            @NonNull ImageView a,
            @NonNull ImageView b,
            @NonNull ImageView c
    ) {
        bottomStripSetCellWeight(a, 1f);
        bottomStripSetCellWeight(b, 1f);
        bottomStripSetCellWeight(c, 1f);
    }

    /**
     * Gives a and b equal weight and zeroes c's width and weight without changing its visibility.
     * The caller hides c separately.
     */
    private static void bottomStripEqualWeightsTwo(
            @NonNull ImageView a,
            @NonNull ImageView b,
            @NonNull ImageView c
    ) {
        bottomStripSetCellWeight(a, 1f);
        bottomStripSetCellWeight(b, 1f);
        final ViewGroup.LayoutParams lp = c.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            final LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
            llp.width = 0;
            llp.weight = 0f;
            c.setLayoutParams(llp);
        }
    }

    /**
     * Switches a cell to weighted sizing: width 0 and full strip height, so the LinearLayout
     * divides the row width by weight. Views without LinearLayout params are left unchanged.
     */
    private static void bottomStripSetCellWeight(@Nullable View v, float weight) {
        if (v == null) {
            return;
        }
        final ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            final LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
            llp.width = 0;
            llp.height = LinearLayout.LayoutParams.MATCH_PARENT;
            llp.weight = weight;
            v.setLayoutParams(llp);
        }
    }

    /**
     * Compares the width the main media would need at the strip's height with the usable width of
     * the ad view. For example, with zero padding, a 200 px strip and 1080 px width: aspect 1.0
     * needs 200 px, which is under 1080 / 3 = 360, so three columns. Aspect 2.0 needs 400, which
     * is under 540, so two. Aspect 3.0 needs 600, so one.
     */
    private static int bottomStripDesiredColumnCount(
            @NonNull NativeAdView adView,
            @NonNull NativeAd ad,
            int stripHeightPx
    ) {
        final float iw = mainAspectWidthOverHeight(ad);
        // Strip height minus the vertical padding, floored at 1 so that a tiny or negative height
        // cannot give a zero or negative media width.
        final int strip = Math.max(
                1,
                stripHeightPx - (adView.getPaddingTop() + adView.getPaddingBottom())
        );
        final int pl = adView.getPaddingStart();
        final int pr = adView.getPaddingEnd();
        // Usable width inside the start and end padding. A value below 2 px is treated as not
        // measured yet.
        int ew = adView.getWidth() - pl - pr;
        if (ew < 2) {
            // Not laid out yet: estimate the width from the display minus the window insets.
            Insets sb = Insets.NONE;
            try {
                final WindowInsetsCompat wi = ViewCompat.getRootWindowInsets(adView);
                if (wi != null) {
                    sb = wi.getInsets(WindowInsetsCompat.Type.systemBars());
                }
            } catch (Throwable ignored) {
            }
            // Falls back to the display width minus the system bar insets and the ad view's
            // padding. The insets are Insets.NONE when the root insets are null or cannot be read.
            ew = adView.getResources().getDisplayMetrics().widthPixels
                    - sb.left
                    - sb.right
                    - pl
                    - pr;
        }
        // An unknown aspect ratio, or a width still under 2 px after the fallback, gives three
        // columns.
        if (iw <= 0f || ew < 2) {
            return 3;
        }
        final float na = iw * strip;
        if (na < ew / 3.0f) {
            return 3;
        }
        if (na < ew * 0.5f) {
            return 2;
        }
        return 1;
    }

    /**
     * Acts only when the MediaView is a direct child of the content group, so it does nothing
     * while the media sits in the strip. It flattens the media and top section to zero elevation,
     * lifts the strip to 2 dp (at least 1 px), and moves the media to child index 0 so it draws
     * beneath the other children. Exceptions are swallowed, so a failure partway leaves the
     * earlier steps applied.
     */
    static void restackBleedMediaBehindChrome(@NonNull NativeAdView adView) {
        final ViewGroup content =
                adView.findViewById(R.id.native_banner_content);
        final View mediaView = adView.findViewById(R.id.native_banner_media);
        if (content == null || mediaView == null || mediaView.getParent() != content) {
            return;
        }
        final float density = adView.getResources().getDisplayMetrics().density;
        try {
            mediaView.setElevation(0f);
            mediaView.setTranslationZ(0f);
            final View topSection =
                    adView.findViewById(R.id.native_banner_top_section);
            if (topSection != null) {
                topSection.setElevation(0f);
                topSection.setTranslationZ(0f);
            }
            final View bottomStrip =
                    adView.findViewById(R.id.native_banner_bottom_media_strip);
            if (bottomStrip != null) {
                bottomStrip.setElevation(Math.max(1f, 2f * density));
            }
            // Re-adding at index 0 with the same layout params keeps the media's size but makes it
            // draw first. This is skipped when the media is already first.
            if (content.indexOfChild(mediaView) > 0) {
                final ViewGroup.LayoutParams lp = mediaView.getLayoutParams();
                content.removeView(mediaView);
                content.addView(mediaView, 0, lp);
            }
            content.invalidate();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns width over height. It uses the media content's aspect ratio when that is finite and
     * positive, and otherwise the static main image's intrinsic size; for example, 1200 by 600
     * gives 2.0. It returns -1 when neither is usable, and the column count treats that as
     * unknown.
     */
    private static float mainAspectWidthOverHeight(@NonNull NativeAd ad) {
        try {
            final MediaContent mc = ad.getMediaContent();
            if (mc != null) {
                final float a = mc.getAspectRatio();
                if (a > 0f && !Float.isNaN(a) && !Float.isInfinite(a)) {
                    return a;
                }
            }
        } catch (Throwable ignored) {
        }
        final Drawable d = NativeAdMediaOptimizer.nativeBannerStaticMainImageDrawable(ad);
        if (d != null) {
            final int iw = d.getIntrinsicWidth();
            final int ih = d.getIntrinsicHeight();
            if (iw > 0 && ih > 0) {
                return iw / (float) ih;
            }
        }
        return -1f;
    }

    /**
     * Estimates the strip's pixel height from the banner height and the layout around the strip.
     * The result is never below the strip height dimension resource, which is also returned when
     * the strip is missing or no layout case matches.
     */
    private static int resolveStripHeightPx(
            @NonNull NativeAdView adView,
            int heightPx
    ) {
        final int minPx =
                adView.getResources()
                        .getDimensionPixelSize(R.dimen.native_banner_bottom_media_strip_height);
        // Height inside the ad view's vertical padding, clamped at zero.
        final int innerH = Math.max(
                0,
                heightPx - (adView.getPaddingTop() + adView.getPaddingBottom())
        );
        final View strip = adView.findViewById(R.id.native_banner_bottom_media_strip);
        if (strip == null) {
            return minPx;
        }
        final ViewParent parent = strip.getParent();
        // When the strip's parent is a vertical LinearLayout whose own height is MATCH_PARENT, the
        // strip gets what remains after the row above it. For example, innerH 300 px, an
        // unmeasured row and density 2.0 give approxTop 104 and a strip of 196 px, raised to the
        // dimension resource if that is larger.
        if (parent instanceof LinearLayout) {
            final LinearLayout col = (LinearLayout) parent;
            if (col.getOrientation() == LinearLayout.VERTICAL) {
                final ViewGroup.LayoutParams stripLp = col.getLayoutParams();
                if (stripLp != null && stripLp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    final View row = adView.findViewById(R.id.native_banner_strip_row);
                    final int rowH;
                    if (row != null) {
                        rowH = row.getHeight();
                    } else {
                        rowH = 0;
                    }
                    final float d =
                            adView.getResources()
                                    .getDisplayMetrics()
                                    .density;
                    // Until the row has been laid out its height reads 0, so a fixed 52 dp rounded
                    // to pixels is used as the top height instead.
                    final int approxTop = rowH < 1 ? (int) (52f * d + 0.5f) : rowH;
                    int stripPx = innerH - approxTop;
                    stripPx = Math.max(0, stripPx);
                    return Math.max(minPx, stripPx);
                }
            }
        }
        // A strip with FrameLayout params and no strip row in the view takes the full inner
        // height.
        final ViewGroup.LayoutParams stripLp = strip.getLayoutParams();
        if (stripLp instanceof FrameLayout.LayoutParams
                && adView.findViewById(R.id.native_banner_strip_row) == null) {
            return Math.max(minPx, innerH);
        }
        return minPx;
    }

    /**
     * Sizes only a visible strip, based on where it sits. If its parent is a vertical LinearLayout
     * of MATCH_PARENT height, the strip gets height 0 and weight 1 so it fills the space its
     * siblings leave. If it has FrameLayout params, it gets the inner height (at least the
     * dimension resource), bottom gravity and a transparent background. Any other layout is left
     * as it is.
     */
    private static void applyBottomStripHeight(
            @NonNull NativeAdView adView,
            int heightPx
    ) {
        final View strip = adView.findViewById(R.id.native_banner_bottom_media_strip);
        if (strip == null || strip.getVisibility() != View.VISIBLE) {
            return;
        }
        final int minPx =
                adView.getResources()
                        .getDimensionPixelSize(R.dimen.native_banner_bottom_media_strip_height);
        final int innerH = Math.max(
                0,
                heightPx - (adView.getPaddingTop() + adView.getPaddingBottom())
        );
        final ViewGroup.LayoutParams stripLp = strip.getLayoutParams();
        final ViewParent parent = strip.getParent();
        if (parent instanceof LinearLayout) {
            final LinearLayout col = (LinearLayout) parent;
            if (col.getOrientation() == LinearLayout.VERTICAL) {
                final ViewGroup.LayoutParams colLp = col.getLayoutParams();
                if (colLp != null && colLp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    if (stripLp instanceof LinearLayout.LayoutParams) {
                        final LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) stripLp;
                        llp.height = 0;
                        llp.weight = 1f;
                        strip.setLayoutParams(llp);
                    }
                    // Returns even when the strip's own params are not LinearLayout params, so the
                    // FrameLayout sizing below never runs for a strip inside such a column.
                    return;
                }
            }
        }
        if (!(stripLp instanceof FrameLayout.LayoutParams)) {
            return;
        }
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) stripLp;
        lp.height = Math.max(minPx, innerH);
        lp.gravity = Gravity.BOTTOM;
        strip.setLayoutParams(lp);
        try {
            strip.setBackgroundColor(0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes the strip's forwarding listener and makes it non-clickable. Null is ignored and
     * exceptions are swallowed.
     */
    private static void clearBottomStripForwardClick(@Nullable View strip) {
        if (strip == null) {
            return;
        }
        try {
            strip.setOnClickListener(null);
            strip.setClickable(false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A strip that is not visible only has its listener cleared. Otherwise one listener is shared
     * by the strip and each visible image cell. The cells are made non-focusable so they take taps
     * without joining focus navigation. The MediaView cell gets no listener here.
     */
    private static void wireBottomStripForwardClicks(
            @NonNull NativeAdView adView,
            @NonNull LinearLayout strip
    ) {
        if (strip.getVisibility() != View.VISIBLE) {
            clearBottomStripForwardClick(strip);
            return;
        }
        try {
            // The listener keeps adView and looks up its target on each tap, so it uses whichever
            // asset view is visible at tap time.
            final View.OnClickListener go =
                    v -> forwardRegisteredAdClick(adView);
            strip.setClickable(true);
            strip.setOnClickListener(go);
            final int[] ids =
                    new int[]{
                            R.id.native_banner_bottom_img0,
                            R.id.native_banner_bottom_img1,
                            R.id.native_banner_bottom_img2
                    };
            for (int id : ids) {
                final View img = adView.findViewById(id);
                if (img instanceof ImageView && img.getVisibility() == View.VISIBLE) {
                    img.setClickable(true);
                    img.setFocusable(false);
                    img.setOnClickListener(go);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Resets all three image cells whether visible or not, so cells hidden by a new layout do not
     * keep forwarding taps from an earlier one.
     */
    private static void clearBottomStripImageCellForwardClicks(@NonNull NativeAdView adView) {
        final int[] ids =
                new int[]{
                        R.id.native_banner_bottom_img0,
                        R.id.native_banner_bottom_img1,
                        R.id.native_banner_bottom_img2
                };
        for (int id : ids) {
            final View v = adView.findViewById(id);
            if (v instanceof ImageView) {
                try {
                    v.setOnClickListener(null);
                    v.setClickable(false);
                    v.setFocusable(false);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Replays a tap on the first visible asset view, in the order CTA, media, headline, body. It
     * returns after one performClick, so a tap yields at most one forwarded click. If none of them
     * is visible, nothing happens.
     */
    private static void forwardRegisteredAdClick(@NonNull NativeAdView adView) {
        try {
            final Button cta =
                    adView.findViewById(R.id.native_banner_cta);
            if (cta != null && cta.getVisibility() == View.VISIBLE) {
                cta.performClick();
                return;
            }
            final MediaView mv =
                    adView.findViewById(R.id.native_banner_media);
            if (mv != null && mv.getVisibility() == View.VISIBLE) {
                mv.performClick();
                return;
            }
            final TextView headline =
                    adView.findViewById(R.id.native_banner_headline);
            if (headline != null && headline.getVisibility() == View.VISIBLE) {
                headline.performClick();
                return;
            }
            final TextView body =
                    adView.findViewById(R.id.native_banner_body);
            if (body != null && body.getVisibility() == View.VISIBLE) {
                body.performClick();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Hides the strip, moves the {@link com.google.android.gms.ads.nativead.MediaView} back to its
     * saved slot (or into the content frame), resets the image cells and restacks the media behind
     * the chrome.
     */
    static void clearBottomMediaStrip(@NonNull NativeAdView adView) {
        final View stripView = adView.findViewById(R.id.native_banner_bottom_media_strip);
        final LinearLayout strip = stripView instanceof LinearLayout ? (LinearLayout) stripView : null;
        final MediaView mv =
                adView.findViewById(R.id.native_banner_media);
        // Only a MediaView currently inside the strip is moved. A saved slot puts it back at its
        // old parent, index and params, and clearing the tag lets the next attach capture a fresh
        // slot.
        if (strip != null && mv != null && mv.getParent() == strip) {
            final Object saved =
                    mv.getTag(R.id.native_banner_media_saved_slot);
            if (saved instanceof NativeBannerSavedMediaSlot) {
                ((NativeBannerSavedMediaSlot) saved).restore(mv);
                mv.setTag(R.id.native_banner_media_saved_slot, null);
            } else {
                // Without a saved slot, the media goes to index 0 of the content group at full
                // size, the position restackBleedMediaBehindChrome works with.
                strip.removeView(mv);
                final ViewGroup body =
                        adView.findViewById(R.id.native_banner_content);
                if (body != null) {
                    body.addView(
                            mv,
                            0,
                            new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            )
                    );
                }
            }
            if (NativeAdMediaOptimizer.nativeBannerMediaShouldRelocateToStrip(mv)) {
                mv.setVisibility(View.GONE);
            }
        }
        // The strip view is hidden even when it is not a LinearLayout, as long as it exists.
        if (stripView != null) {
            clearBottomStripForwardClick(stripView);
            stripView.setVisibility(View.GONE);
        }
        clearBottomStripImageCellForwardClicks(adView);
        final ImageView bottomImg0 =
                adView.findViewById(R.id.native_banner_bottom_img0);
        final ImageView bottomImg1 =
                adView.findViewById(R.id.native_banner_bottom_img1);
        final ImageView bottomImg2 =
                adView.findViewById(R.id.native_banner_bottom_img2);
        // The cells are left empty but visible with equal weight, so the next fill starts from a
        // uniform state. The hidden strip keeps them off screen.
        if (bottomImg0 != null) {
            bottomImg0.setImageDrawable(null);
            bottomImg0.setVisibility(View.VISIBLE);
            bottomStripSetCellWeight(bottomImg0, 1f);
        }
        if (bottomImg1 != null) {
            bottomImg1.setImageDrawable(null);
            bottomImg1.setVisibility(View.VISIBLE);
            bottomStripSetCellWeight(bottomImg1, 1f);
        }
        if (bottomImg2 != null) {
            bottomImg2.setImageDrawable(null);
            bottomImg2.setVisibility(View.VISIBLE);
            bottomStripSetCellWeight(bottomImg2, 1f);
        }
        // Runs last, after the MediaView may have been returned to the content group.
        restackBleedMediaBehindChrome(adView);
    }

    /**
     * Sets the alpha of the scrim overlays from the number of visible bottom strip columns.
     */
    static void applyDynamicScrimByBottomStripCount(@NonNull NativeAdView adView) {
        // Counts the visible strip children, so the MediaView cell counts too. A hidden or missing
        // strip counts as one. More columns give a higher alpha on the 0 to 255 scale, so the
        // scrim is more opaque.
        final int activeRows = bottomStripVisibleColumnCount(adView);
        final int alphaByRows;
        if (activeRows >= 3) {
            alphaByRows = 166;
        } else if (activeRows == 2) {
            alphaByRows = 153;
        } else {
            alphaByRows = 102;
        }
        // The same alpha goes to the strip row, the top section and the text block. Missing views
        // are skipped.
        applyScrimAlphaToOverlay(adView.findViewById(R.id.native_banner_strip_row), alphaByRows);
        applyScrimAlphaToOverlay(adView.findViewById(R.id.native_banner_top_section), alphaByRows);
        applyScrimAlphaToOverlay(adView.findViewById(R.id.native_banner_text_block), alphaByRows);
    }

    /**
     * An existing background is mutated before its alpha changes, so the change does not reach
     * other drawables sharing the same state. A view without a background gets a black fill at
     * that alpha. The 0..255 clamp applies only on the drawable path.
     */
    private static void applyScrimAlphaToOverlay(@Nullable View target, int alpha) {
        if (target == null) {
            return;
        }
        try {
            final Drawable bg = target.getBackground();
            if (bg != null) {
                final Drawable copy = bg.mutate();
                copy.setAlpha(Math.max(0, Math.min(255, alpha)));
                target.setBackground(copy);
            } else {
                target.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Counts every visible child, not only image cells, and never returns less than 1.
     */
    private static int bottomStripVisibleColumnCount(@NonNull NativeAdView adView) {
        final View stripView = adView.findViewById(R.id.native_banner_bottom_media_strip);
        if (!(stripView instanceof LinearLayout) || stripView.getVisibility() != View.VISIBLE) {
            return 1;
        }
        final LinearLayout strip = (LinearLayout) stripView;
        int visible = 0;
        for (int i = 0; i < strip.getChildCount(); i++) {
            final View c = strip.getChildAt(i);
            if (c != null && c.getVisibility() == View.VISIBLE) {
                visible++;
            }
        }
        return Math.max(1, visible);
    }

    /**
     * Moves the {@link MediaView} into the first cell of the bottom strip and hides the placeholder
     * image cell.
     *
     * <p>The original slot of the view is captured once so it can be restored later.
     */
    private static void attachMediaViewToBottomStripFirstCell(
            @NonNull LinearLayout strip,
            @NonNull MediaView mediaView,
            @NonNull ImageView placeholderCell,
            boolean centerCrop
    ) {
        // The slot is captured only when the media is outside the strip and has no slot tagged
        // yet, so repeated fills keep the original position instead of overwriting it.
        if (mediaView.getParent() != strip) {
            if (mediaView.getTag(R.id.native_banner_media_saved_slot) == null) {
                mediaView.setTag(
                        R.id.native_banner_media_saved_slot,
                        NativeBannerSavedMediaSlot.capture(mediaView)
                );
            }
            // The media is detached from its current parent first, since Android rejects adding a
            // view that already has a parent.
            final ViewParent oldParent = mediaView.getParent();
            if (oldParent instanceof ViewGroup) {
                ((ViewGroup) oldParent).removeView(mediaView);
            }
            // Index 0 puts the media ahead of the three image cells. Width 0 with weight 1 matches
            // the sizing of the other cells.
            strip.addView(
                    mediaView,
                    0,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            );
        } else {
            bottomStripSetCellWeight(mediaView, 1f);
        }
        // img0 is hidden and emptied because the media fills the first column in its place.
        placeholderCell.setVisibility(View.GONE);
        placeholderCell.setImageDrawable(null);
        try {
            mediaView.setVisibility(View.VISIBLE);
            mediaView.setImageScaleType(
                    centerCrop
                            ? ImageView.ScaleType.CENTER_CROP
                            : ImageView.ScaleType.FIT_CENTER
            );
        } catch (Throwable ignored) {
        }
    }

    /**
     * Records where the MediaView lived before it entered the strip: its parent, child index and
     * size, plus LinearLayout weight and margins or FrameLayout gravity depending on the params
     * type. It is stored as a view tag and used once by clearBottomMediaStrip.
     */
    private static final class NativeBannerSavedMediaSlot {
        @NonNull
        final ViewGroup parent;
        /**
         * Child position at capture time. restore appends instead when this index is no longer
         * valid.
         */
        final int index;
        final int width;
        final int height;
        /**
         * Set only from LinearLayout params; otherwise 0, like the four margins.
         */
        final float linearWeight;
        final int marginStart;
        final int marginEnd;
        final int marginTop;
        final int marginBottom;
        /**
         * Taken from FrameLayout params; top-start for any other params type.
         */
        final int frameGravity;

        private NativeBannerSavedMediaSlot(
                @NonNull ViewGroup parent,
                int index,
                int width,
                int height,
                float linearWeight,
                int marginStart,
                int marginEnd,
                int marginTop,
                int marginBottom,
                int frameGravity
        ) {
            this.parent = parent;
            this.index = index;
            this.width = width;
            this.height = height;
            this.linearWeight = linearWeight;
            this.marginStart = marginStart;
            this.marginEnd = marginEnd;
            this.marginTop = marginTop;
            this.marginBottom = marginBottom;
            this.frameGravity = frameGravity;
        }

        /**
         * The MediaView must currently have a ViewGroup parent. Missing layout params are recorded
         * as MATCH_PARENT in both directions.
         */
        @NonNull
        static NativeBannerSavedMediaSlot capture(@NonNull MediaView mediaView) {
            final ViewGroup parent = (ViewGroup) mediaView.getParent();
            final int index = parent.indexOfChild(mediaView);
            final ViewGroup.LayoutParams lp = mediaView.getLayoutParams();
            int width = lp != null ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT;
            int height = lp != null ? lp.height : ViewGroup.LayoutParams.MATCH_PARENT;
            int linearMarginStart = 0;
            int linearMarginEnd = 0;
            int linearMarginTop = 0;
            int linearMarginBottom = 0;
            float linearWeight = 0f;
            int frameGravity = Gravity.TOP | Gravity.START;
            if (lp instanceof LinearLayout.LayoutParams) {
                final LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                linearWeight = llp.weight;
                linearMarginStart = llp.getMarginStart();
                linearMarginEnd = llp.getMarginEnd();
                linearMarginTop = llp.topMargin;
                linearMarginBottom = llp.bottomMargin;
            } else if (lp instanceof FrameLayout.LayoutParams) {
                frameGravity = ((FrameLayout.LayoutParams) lp).gravity;
            }
            return new NativeBannerSavedMediaSlot(
                    parent,
                    index,
                    width,
                    height,
                    linearWeight,
                    linearMarginStart,
                    linearMarginEnd,
                    linearMarginTop,
                    linearMarginBottom,
                    frameGravity
            );
        }

        /**
         * Rebuilds params of the type that matches the saved parent, so FrameLayout gravity or
         * LinearLayout weight and margins come back. It then re-adds the view at its old index,
         * detaching it from wherever it is now.
         */
        void restore(@NonNull MediaView mediaView) {
            final ViewParent currentParent = mediaView.getParent();
            if (currentParent instanceof ViewGroup) {
                ((ViewGroup) currentParent).removeView(mediaView);
            }

            final ViewGroup.LayoutParams lp;
            if (parent instanceof FrameLayout) {
                final FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width, height);
                flp.gravity = frameGravity;
                lp = flp;
            } else if (parent instanceof LinearLayout) {
                final LinearLayout.LayoutParams llp =
                        new LinearLayout.LayoutParams(width, height, linearWeight);
                llp.setMarginStart(marginStart);
                llp.setMarginEnd(marginEnd);
                llp.topMargin = marginTop;
                llp.bottomMargin = marginBottom;
                lp = llp;
            } else {
                lp = new ViewGroup.LayoutParams(width, height);
            }

            final int childCount = parent.getChildCount();
            // An index equal to childCount is valid and appends. For example, saved index 3 with
            // only 2 children left falls back to a plain addView at the end.
            if (index >= 0 && index <= childCount) {
                parent.addView(mediaView, index, lp);
            } else {
                parent.addView(mediaView, lp);
            }
        }
    }

    /**
     * Holds only static helpers and is not meant to be instantiated.
     */
    private NativeBannerBottomStripController() { }
}
