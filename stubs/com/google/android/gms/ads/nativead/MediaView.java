// Stand-in for the Google Mobile Ads (AdMob) SDK: plain behaviour so the project's code runs; not the real SDK.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.MediaContent;

/** Shows a native ad's main media: here its main image, in an ImageView that fills the view. */
public class MediaView extends FrameLayout {
    private final ImageView imageView;
    private MediaContent mediaContent;

    public MediaView(Context context) {
        super(context);
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMediaContent(MediaContent mediaContent) {
        this.mediaContent = mediaContent;
        imageView.setImageDrawable(mediaContent == null ? null : mediaContent.getMainImage());
    }

    public MediaContent getMediaContent() { return mediaContent; }

    public void setImageScaleType(ImageView.ScaleType scaleType) { imageView.setScaleType(scaleType); }
}
