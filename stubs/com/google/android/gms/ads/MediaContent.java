// Stand-in for the Google Mobile Ads (AdMob) SDK: plain behaviour so the project's code runs; not the real SDK.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

/** A native ad's main media: here always an image, no video. */
public final class MediaContent {
    private final VideoController videoController = new VideoController();
    private Drawable mainImage;

    public MediaContent(Drawable mainImage) { this.mainImage = mainImage; }

    public boolean hasVideoContent() { return false; }

    public float getAspectRatio() {
        if (mainImage == null || mainImage.getIntrinsicHeight() <= 0) return 0f;
        return (float) mainImage.getIntrinsicWidth() / mainImage.getIntrinsicHeight();
    }

    public float getDuration() { return 0f; }

    public float getCurrentTime() { return 0f; }

    public VideoController getVideoController() { return videoController; }

    public Drawable getMainImage() { return mainImage; }

    public void setMainImage(Drawable mainImage) { this.mainImage = mainImage; }
}
