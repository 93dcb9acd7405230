/*
 * Adjusts how native ad media is shown in banner and fullscreen templates: it picks scale types,
 * caps heights and static image bitmap sizes, and keeps video muted and paused. For banners the
 * entry point is applyNativeBannerMediaViewAfterNativeBound. A video creative with a poster gets a
 * sibling ImageView cover above the MediaView, plus callbacks that pause playback. A video without
 * a poster hides the MediaView and sets a relocate tag, which
 * nativeBannerMediaShouldRelocateToStrip reads later. Static wide creatives get a rasterized
 * foreground once layout gives a size. Fullscreen templates go through
 * onFullscreenTemplateMediaBound, which starts the video and pauses it from its start and play
 * callbacks.
 */
package belvirex.pop.bubblegames.customads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOverlay;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.List;

/**
 * Applies consistent MediaView / ImageView policies for native banner and fullscreen templates
 * (scale types, static covers over video, paused video, capped media height).
 */
public final class NativeAdMediaOptimizer {

    private static final String TAG = "NativeAdMediaOptimizer";
    /**
     * Tag that marks the cover ImageView inserted beside the MediaView; ensureVideoCoverImageView
     * and removeVideoCoverImageView find it with findViewWithTag on the MediaView's parent, so one
     * cover is reused per parent.
     */
    private static final String VIDEO_COVER_TAG = "native_banner_video_cover";
    /** Media aspect ratio &gt;= this → wide → {@link ImageView.ScaleType#CENTER_CROP}. */
    static final float NATIVE_BANNER_BLEED_WIDE_ASPECT_RATIO = 1.22f;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private NativeAdMediaOptimizer() {
    }

    /** Scales a static main image to fit inside {@code maxW×maxH} (never upscales). Uses bitmap scaling to limit texture memory. */
    private static void applyDrawableCapped(
            @NonNull ImageView imageView, @NonNull Drawable src, int maxW, int maxH) {
        // A non-positive limit on either side means no cap, so the drawable is shown unchanged.
        if (maxW <= 0 || maxH <= 0) {
            imageView.setImageDrawable(src);
            return;
        }
        // Drawables with no intrinsic size report -1 here, which the later size check sends to the
        // unchanged path.
        int w = src.getIntrinsicWidth();
        int h = src.getIntrinsicHeight();
        Bitmap asBitmap = null;
        // For bitmap drawables the bitmap's pixel size replaces the density-scaled intrinsic size;
        // a recycled or missing bitmap is dropped so it is never scaled.
        if (src instanceof BitmapDrawable) {
            asBitmap = ((BitmapDrawable) src).getBitmap();
            if (asBitmap != null && !asBitmap.isRecycled()) {
                w = asBitmap.getWidth();
                h = asBitmap.getHeight();
            } else {
                asBitmap = null;
            }
        }
        if (w <= 0 || h <= 0) {
            imageView.setImageDrawable(src);
            return;
        }
        // Images that already fit are shown without a copy, so nothing is ever upscaled.
        if (w <= maxW && h <= maxH) {
            imageView.setImageDrawable(src);
            return;
        }
        // The smaller ratio keeps the aspect: for a 1200x600 image into 600x400, min(0.5, 0.667) =
        // 0.5 gives 600x300; Math.max(1, ...) keeps at least one pixel for extreme aspects.
        float scale = Math.min(maxW / (float) w, maxH / (float) h);
        int nw = Math.max(1, Math.round(w * scale));
        int nh = Math.max(1, Math.round(h * scale));
        // Bitmap sources are resampled with filtering; any failure, including running out of
        // memory, falls back to the original drawable.
        if (asBitmap != null) {
            try {
                imageView.setImageBitmap(Bitmap.createScaledBitmap(asBitmap, nw, nh, true));
                return;
            } catch (Throwable t) {
                Log.d(TAG, "applyDrawableCapped scale: " + t.getMessage());
                imageView.setImageDrawable(src);
                return;
            }
        }
        // Other drawables are drawn at their intrinsic size into a canvas scaled down to nw x nh.
        // The source keeps the bounds set here.
        try {
            Bitmap out = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            c.scale(nw / (float) w, nh / (float) h);
            src.setBounds(0, 0, w, h);
            src.draw(c);
            imageView.setImageBitmap(out);
        } catch (Throwable t) {
            Log.d(TAG, "applyDrawableCapped raster: " + t.getMessage());
            imageView.setImageDrawable(src);
        }
    }

    /** Letterbox contain: avoids cropping; use with {@link #capMediaContainerHeight} for phone reading regions. */
    public static void applyMediaViewScaleType(@Nullable MediaView mediaView) {
        if (mediaView == null) {
            return;
        }
        // Failures only log, leaving the previous scale type in place.
        try {
            mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
        } catch (Throwable t) {
            Log.d(TAG, "setImageScaleType: " + t.getMessage());
        }
    }

    /**
     * Native banner in NativeAdView:
     * - Video with a static image: static cover over the MediaView, video muted and kept paused.
     * - Video without a static image: MediaView hidden and marked for relocation to the strip.
     * - Static + wide bleed: CENTER_CROP plus a rasterized cover as the MediaView foreground.
     * - Static otherwise: FIT_CENTER, no cropping.
     */
    public static void applyNativeBannerMediaViewAfterNativeBound(
            @Nullable MediaView mediaView,
            @NonNull NativeAd ad,
            boolean preferWideBleed) {
        if (mediaView == null) {
            return;
        }
        try {
            // Video is handled first and returns early, so the scale type is not changed for video
            // creatives.
            MediaContent mc = ad.getMediaContent();
            if (mc != null && mc.hasVideoContent()) {
                Drawable poster = nativeBannerStaticMainImageDrawable(ad);
                if (poster != null) {
                    // Clearing the relocate tag and restoring visibility undoes an earlier GONE
                    // from suppressVideoHideMediaViewInBanner when the same view is reused for a
                    // different ad.
                    mediaView.setTag(R.id.native_banner_media_relocate_to_strip, null);
                    mediaView.setVisibility(View.VISIBLE);
                    applyStaticCoverNoVideoPlayInBanner(mediaView, mc, poster);
                } else {
                    // With no poster, the MediaView is muted, paused, hidden and tagged for the
                    // strip.
                    suppressVideoHideMediaViewInBanner(mediaView, mc);
                }
                return;
            }
            mediaView.setTag(R.id.native_banner_media_relocate_to_strip, null);
            mediaView.setVisibility(View.VISIBLE);
            // Wide bleed crops the media and paints a rasterized poster on top. The old overlay,
            // foreground and cover are cleared first so they do not stay on a new ad, but only
            // when a poster drawable exists.
            if (preferWideBleed) {
                mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
                Drawable d = nativeBannerStaticMainImageDrawable(ad);
                if (d != null) {
                    clearNativeBannerMediaStaticCover(mediaView);
                    attachNativeBannerStaticCoverOverMediaView(mediaView, d);
                }
            } else {
                mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // Static creatives are still muted whenever the content exposes a video controller.
            if (mc != null) {
                VideoController vc = mc.getVideoController();
                if (vc != null) {
                    vc.mute(true);
                }
            }
        } catch (Throwable t) {
            // Any failure is only logged, so the view can be left with only some of the steps
            // applied.
            Log.d(TAG, "applyNativeBannerMediaViewAfterNativeBound: " + t.getMessage());
        }
    }

    /** Run one-shot scaled cover raster as MediaView foreground after layout is known. */
    private static void applyRasterCoverToMediaViewOnce(
            @NonNull MediaView mediaView, @NonNull Drawable source, int mvW, int mvH) {
        // Rasters the source at the exact view size with center-crop; a null result leaves the
        // current foreground as it was.
        BitmapDrawable fg = rasterDrawableForMediaViewForeground(
                mediaView, source, mvW, mvH, ImageView.ScaleType.CENTER_CROP);
        if (fg == null) {
            return;
        }
        try {
            mediaView.setForeground(fg);
        } catch (Throwable t) {
            Log.d(TAG, "setForeground cover: " + t.getMessage());
        }
    }

    /** Video-capable banner: hard-mute/pause and place a static image cover over the media (never autoplay). */
    private static void applyStaticCoverNoVideoPlayInBanner(
            @NonNull MediaView mediaView,
            @NonNull MediaContent mc,
            @NonNull Drawable poster) {
        // Returns at once when the content has no video, so non-video content never gets a cover.
        if (!mc.hasVideoContent()) {
            return;
        }

        // Mute and pause each have their own try, so a failing mute does not skip the pause.
        VideoController vc = mc.getVideoController();
        if (vc != null) {
            try { vc.mute(true); } catch (Throwable ignored) {}
            try { vc.pause(); } catch (Throwable ignored) {}
        }
        // Installs the pause-on-play callbacks before the cover is added, so later playback
        // attempts are stopped too.
        keepVideoPausedWithoutAutoPlay(mediaView, mc);
        ensureVideoCoverImageView(mediaView, poster);
    }

    /**
     * FIT_CENTER + adjust bounds for a static media image.
     */
    public static void applyStaticMediaImageLight(@Nullable ImageView imageView) {
        if (imageView == null) {
            return;
        }
        // Adjusting view bounds lets the view take the drawable's aspect instead of its layout
        // box.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
    }

    /**
     * Paint a pre-scaled bitmap cover on top of [mediaView] as its foreground.
     * Rasterizes once, as soon as the view has a usable size.
     */
    private static void attachNativeBannerStaticCoverOverMediaView(
            @NonNull final MediaView mediaView,
            @NonNull final Drawable source) {
        // A single-slot array holds the listener so that both the listener and the posted runnable
        // can unregister it.
        final View.OnLayoutChangeListener[] holder = new View.OnLayoutChangeListener[1];
        holder[0] = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
                int w = r - l;
                int h = b - t;
                // Sizes of 0 or 1 px are treated as not laid out yet, and the listener keeps
                // waiting.
                if (w <= 1 || h <= 1) {
                    return;
                }
                // The listener is removed before rasterizing, so later layout passes do not raster
                // again.
                mediaView.removeOnLayoutChangeListener(holder[0]);
                applyRasterCoverToMediaViewOnce(mediaView, source, w, h);
            }
        };
        mediaView.addOnLayoutChangeListener(holder[0]);
        // The posted check covers a view that already has its size, where no further layout change
        // may fire; whichever path sees a size removes the listener.
        mediaView.post(new Runnable() {
            @Override
            public void run() {
                int w = mediaView.getWidth();
                int h = mediaView.getHeight();
                if (w <= 1 || h <= 1) {
                    return;
                }
                mediaView.removeOnLayoutChangeListener(holder[0]);
                applyRasterCoverToMediaViewOnce(mediaView, source, w, h);
            }
        });
    }

    /**
     * Cap {@link MediaView} (or parent aspect) height to a fraction of screen height so landscape/square
     * creatives do not dominate phones.
     *
     * @param maxFractionOfScreenHeight fraction of screen height, clamped to [0.2, 1]
     */
    public static void capMediaContainerHeight(
            @Nullable View container, @NonNull Context context, float maxFractionOfScreenHeight) {
        if (container == null) {
            return;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The fraction is clamped to [0.2, 1]: on a 2400 px screen, 0.45 gives 1080 px, 0.1
        // becomes 0.2 and gives 480 px, and 1.5 gives 2400 px.
        int maxPx = (int) (dm.heightPixels * Math.max(0.2f, Math.min(maxFractionOfScreenHeight, 1f)));
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        // A view with no layout params yet is left as it is.
        if (lp == null) {
            return;
        }
        // Only MATCH_PARENT or a fixed height above the cap is replaced; WRAP_CONTENT is negative,
        // so it and smaller fixed heights are kept.
        if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT || lp.height > maxPx) {
            lp.height = maxPx;
            container.setLayoutParams(lp);
        }
    }

    /**
     * Removes any overlay, foreground-drawn cover and video cover image previously attached in
     * Native-banner mode (see [attachNativeBannerStaticCoverOverMediaView]). Safe to call
     * before binding a different creative so a stale cover does not bleed into a new ad.
     */
    public static void clearNativeBannerMediaStaticCover(@NonNull MediaView mediaView) {
        // Each removal step has its own try, so one failing step does not skip the others.
        try {
            ViewOverlay overlay = mediaView.getOverlay();
            if (overlay != null) {
                overlay.clear();
            }
        } catch (Throwable ignored) {
        }
        try {
            mediaView.setForeground(null);
        } catch (Throwable ignored) {
        }
        // Also removes the sibling cover ImageView that ensureVideoCoverImageView added to the
        // parent.
        removeVideoCoverImageView(mediaView);
    }

    static void ensureVideoCoverImageView(@NonNull MediaView mv, @NonNull Drawable poster) {
        // A detached MediaView, or one whose parent is not a ViewGroup, gets no cover.
        if (!(mv.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) mv.getParent();
        // An existing cover is reused and refreshed with the new poster rather than stacking a
        // second ImageView.
        View existing = parent.findViewWithTag(VIDEO_COVER_TAG);
        if (existing instanceof ImageView) {
            ImageView cur = (ImageView) existing;
            cur.setImageDrawable(poster);
            cur.setScaleType(ImageView.ScaleType.CENTER_CROP);
            existing.setVisibility(View.VISIBLE);
            return;
        }
        // The new cover is hidden from accessibility, non-clickable and non-focusable, so it adds
        // no focus or accessibility target of its own.
        ImageView iv = new ImageView(parent.getContext());
        iv.setTag(VIDEO_COVER_TAG);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImageDrawable(poster);
        iv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        iv.setClickable(false);
        iv.setFocusable(false);
        // FrameLayout params fill the parent, so the cover spans the whole container, not just the
        // MediaView.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Inserting it right after the MediaView makes it draw above the MediaView, since later
        // children draw on top.
        parent.addView(iv, parent.indexOfChild(mv) + 1, lp);
    }

    /**
     * Mutes and pauses the video, and pauses it again whenever playback starts.
     */
    public static void keepVideoPausedWithoutAutoPlay(
            @Nullable MediaView mediaView, @Nullable MediaContent mc) {
        // No view, no content or no video means nothing to pause.
        if (mediaView == null || mc == null || !mc.hasVideoContent()) {
            return;
        }
        final VideoController vc = mc.getVideoController();
        if (vc == null) {
            return;
        }
        try {
            vc.mute(true);
        } catch (Throwable ignored) {
        }
        try {
            vc.pause();
        } catch (Throwable ignored) {
        }
        // Both the play and start events post a pause to the view's message queue, so it runs
        // after the callback returns, on every playback attempt.
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoPlay() {
                mediaView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            vc.pause();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }

            @Override
            public void onVideoStart() {
                mediaView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            vc.pause();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        });
    }

    /**
     * Whether Native-banner strip bleed uses contain-fit ({@link ImageView.ScaleType#FIT_CENTER}).
     */
    public static boolean nativeBannerBleedUsesLetterboxFit(@NonNull NativeAd ad) {
        // True only when the media aspect ratio is finite, positive and below
        // NATIVE_BANNER_BLEED_WIDE_ASPECT_RATIO.
        return resolveNativeBannerMainImageScaleType(ad) == ImageView.ScaleType.FIT_CENTER;
    }

    public static boolean nativeBannerMediaShouldRelocateToStrip(@Nullable MediaView mediaView) {
        if (mediaView == null) {
            return false;
        }
        // Boolean.TRUE.equals gives false for a missing tag or any non-Boolean value; the tag is
        // set by suppressVideoHideMediaViewInBanner and cleared on rebind.
        Object v = mediaView.getTag(R.id.native_banner_media_relocate_to_strip);
        return Boolean.TRUE.equals(v);
    }

    @Nullable
    public static Drawable nativeBannerStaticMainImageDrawable(@NonNull NativeAd ad) {
        try {
            // The first ad image is preferred, then the media content's main image; null when
            // neither exists or a lookup throws.
            List<NativeAd.Image> list = ad.getImages();
            if (list != null && !list.isEmpty()) {
                Drawable d = list.get(0).getDrawable();
                if (d != null) {
                    return d;
                }
            }
            MediaContent mc = ad.getMediaContent();
            if (mc != null) {
                Drawable d = mc.getMainImage();
                if (d != null) {
                    return d;
                }
            }
        } catch (Throwable t) {
            Log.d(TAG, "nativeBannerStaticMainImageDrawable: " + t.getMessage());
        }
        return null;
    }

    /**
     * Fullscreen templates: a visible MediaView gets FIT_CENTER and its video is paused at the first
     * frame; otherwise a visible static image gets the light image policy.
     */
    public static void onFullscreenTemplateMediaBound(
            @Nullable MediaView mediaView,
            @Nullable ImageView staticImage,
            @Nullable NativeAd nativeAd) {
        if (nativeAd == null) {
            return;
        }
        MediaContent mc = nativeAd.getMediaContent();
        // A visible MediaView with media content takes priority; otherwise a visible static image
        // gets the light policy, and if neither applies nothing changes.
        boolean mvVisible = (mediaView != null && mediaView.getVisibility() == View.VISIBLE);
        if (mvVisible && mc != null) {
            applyMediaViewScaleType(mediaView);
            pauseVideoAtFirstFrame(mediaView, mc);
        } else if (staticImage != null && staticImage.getVisibility() == View.VISIBLE) {
            applyStaticMediaImageLight(staticImage);
        }
    }

    /**
     * Starts the video and pauses it as soon as playback begins.
     * No-op if there is no video content.
     */
    public static void pauseVideoAtFirstFrame(
            @Nullable MediaView mediaView, @Nullable MediaContent mc) {
        if (mediaView == null || mc == null || !mc.hasVideoContent()) {
            return;
        }
        final VideoController vc = mc.getVideoController();
        if (vc == null) {
            return;
        }
        // The callbacks are installed before play() so the first start or play event is caught;
        // the pause is posted, so it runs only after the callback returns.
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoPlay() {
                mediaView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            vc.pause();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }

            @Override
            public void onVideoStart() {
                mediaView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            vc.pause();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        });
        try {
            // A failing play() is only logged, and the pause callbacks stay installed.
            vc.play();
        } catch (Throwable t) {
            Log.d(TAG, "video play: " + t.getMessage());
        }
    }

    /**
     * Hooks the template "main" image as {@link NativeAdView#setImageView}, sets a static drawable or
     * bitmap, and sizes it against [maxItemWidthPx]×[maxItemHeightPx].
     *
     * @param useAdIconWhenMissingImages when true draw the ad icon if there is no image, else GONE
     */
    public static void prepareMainAssetImageView(
            @NonNull ImageView v,
            @NonNull NativeAdView adView,
            @NonNull NativeAd nativeAd,
            boolean useAdIconWhenMissingImages,
            int maxItemWidthPx,
            int maxItemHeightPx) {
        // The view is registered with the ad view before the content checks, so it stays
        // registered even when it ends up GONE.
        adView.setImageView(v);
        try {
            List<NativeAd.Image> images = nativeAd.getImages();
            // The first ad image wins; the icon is used only when the flag is set; otherwise the
            // view is hidden.
            if (images != null && !images.isEmpty() && images.get(0).getDrawable() != null) {
                applyDrawableCapped(v, images.get(0).getDrawable(), maxItemWidthPx, maxItemHeightPx);
                v.setVisibility(View.VISIBLE);
                return;
            }
            if (useAdIconWhenMissingImages) {
                NativeAd.Image ic = nativeAd.getIcon();
                if (ic != null && ic.getDrawable() != null) {
                    applyDrawableCapped(v, ic.getDrawable(), maxItemWidthPx, maxItemHeightPx);
                    v.setVisibility(View.VISIBLE);
                    return;
                }
            }
            v.setVisibility(View.GONE);
        } catch (Throwable t) {
            Log.d(TAG, "prepareMainAssetImageView: " + t.getMessage());
            // Any failure hides the view rather than showing a partial image.
            v.setVisibility(View.GONE);
        }
    }

    @Nullable
    private static BitmapDrawable rasterDrawableForMediaViewForeground(
            @NonNull MediaView mediaView,
            @NonNull Drawable src,
            int vw,
            int vh,
            @NonNull ImageView.ScaleType scaleType) {
        try {
            Drawable sd = src.mutate();
            // A missing intrinsic size (-1) is clamped to 1 so the scale math never divides by
            // zero.
            int iw = Math.max(1, sd.getIntrinsicWidth());
            int ih = Math.max(1, sd.getIntrinsicHeight());
            // The bitmap matches the view size and is filled opaque black, so any fit margins show
            // as black bars.
            Bitmap out = Bitmap.createBitmap(vw, vh, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            c.drawColor(0xFF000000);
            float scale;
            float dx;
            float dy;
            // For a 600x300 view and a 400x400 image, crop uses max(1.5, 0.75) = 1.5, giving
            // 600x600 with dy = -150 (150 px cut from top and bottom); fit uses 0.75, giving
            // 300x300 with dx = 150 bars.
            if (scaleType == ImageView.ScaleType.CENTER_CROP) {
                scale = Math.max(vw / (float) iw, vh / (float) ih);
                dx = (vw - iw * scale) * 0.5f;
                dy = (vh - ih * scale) * 0.5f;
            } else {
                scale = Math.min(vw / (float) iw, vh / (float) ih);
                dx = (vw - iw * scale) * 0.5f;
                dy = (vh - ih * scale) * 0.5f;
            }
            // The translate and scale are wrapped in save/restore, so the canvas transform is
            // undone after the drawable is drawn.
            c.save();
            c.translate(dx, dy);
            c.scale(scale, scale);
            sd.setBounds(0, 0, iw, ih);
            sd.draw(c);
            c.restore();
            return new BitmapDrawable(mediaView.getResources(), out);
        } catch (Throwable t) {
            Log.d(TAG, "rasterDrawableForMediaViewForeground: " + t.getMessage());
            return null;
        }
    }

    /**
     * For video content in the strip: static poster cover with paused video if a poster exists,
     * otherwise just keep the video muted and paused.
     */
    public static void refreshNativeBannerVideoPolicyAfterMediaViewInStrip(
            @Nullable MediaView mediaView, @NonNull NativeAd ad) {
        if (mediaView == null) {
            return;
        }
        try {
            MediaContent mc = ad.getMediaContent();
            // Non-video content is left alone here.
            if (mc == null || !mc.hasVideoContent()) {
                return;
            }
            Drawable poster = nativeBannerStaticMainImageDrawable(ad);
            // With a poster, the cover is added and the video kept paused; without one, the video
            // is only muted and paused, and the view's visibility and relocate tag are not
            // changed.
            if (poster != null) {
                applyStaticCoverNoVideoPlayInBanner(mediaView, mc, poster);
            } else {
                keepVideoPausedWithoutAutoPlay(mediaView, mc);
            }
        } catch (Throwable t) {
            Log.d(TAG, "refreshNativeBannerVideoPolicyAfterMediaViewInStrip: " + t.getMessage());
        }
    }

    static void removeVideoCoverImageView(@NonNull MediaView mv) {
        if (!(mv.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup p = (ViewGroup) mv.getParent();
        // Removes the tagged cover found under the parent, if any, so a later
        // ensureVideoCoverImageView call creates a fresh one.
        View c = p.findViewWithTag(VIDEO_COVER_TAG);
        if (c != null) {
            p.removeView(c);
        }
    }

    @NonNull
    private static ImageView.ScaleType resolveNativeBannerMainImageScaleType(@NonNull NativeAd ad) {
        try {
            MediaContent mc = ad.getMediaContent();
            // A missing media content, an invalid ratio or any error falls back to CENTER_CROP.
            if (mc == null) {
                return ImageView.ScaleType.CENTER_CROP;
            }
            float ar = mc.getAspectRatio();
            if (ar <= 0 || Float.isNaN(ar) || Float.isInfinite(ar)) {
                return ImageView.ScaleType.CENTER_CROP;
            }
            // A 16:9 ratio of 1.78 crops, a square 1.0 fits with letterboxing, and exactly 1.22
            // crops.
            if (ar >= NATIVE_BANNER_BLEED_WIDE_ASPECT_RATIO) {
                return ImageView.ScaleType.CENTER_CROP;
            }
            return ImageView.ScaleType.FIT_CENTER;
        } catch (Throwable t) {
            Log.d(TAG, "resolveNativeBannerMainImageScaleType: " + t.getMessage());
            return ImageView.ScaleType.CENTER_CROP;
        }
    }

    private static void suppressVideoHideMediaViewInBanner(@NonNull MediaView mediaView, @NonNull MediaContent mc) {
        try {
            VideoController vc = mc.getVideoController();
            if (vc != null) {
                try { vc.mute(true); } catch (Throwable ignored) {}
                // The pause has no inner try of its own; if it throws, the outer catch swallows it
                // and the steps below still run.
                vc.pause();
            }
        } catch (Throwable ignored) {
        }
        // Old covers are cleared before hiding, so nothing stays drawn over the parent.
        clearNativeBannerMediaStaticCover(mediaView);
        try {
            // The TRUE tag is what nativeBannerMediaShouldRelocateToStrip reports; setting it
            // together with GONE marks the view for the strip.
            mediaView.setTag(R.id.native_banner_media_relocate_to_strip, Boolean.TRUE);
            mediaView.setVisibility(View.GONE);
        } catch (Throwable ignored) {
        }
    }
}
