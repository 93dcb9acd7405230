// Stand-in for the Google Mobile Ads (AdMob) SDK: plain behaviour so the project's code runs; not the real SDK.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The view that a native ad is bound to. setNativeAd puts the ad's media into the MediaView,
 * counts the impression once and makes each registered asset view open the ad on click.
 */
public class NativeAdView extends FrameLayout {
    private View headlineView, bodyView, callToActionView, iconView, imageView, priceView,
            starRatingView, storeView, advertiserView;
    private MediaView mediaView;
    private AdChoicesView adChoicesView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) { super(context); }

    public NativeAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        if (ad == null) return;
        if (mediaView != null) mediaView.setMediaContent(ad.getMediaContent());
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nativeAd != null) nativeAd.performClick();
            }
        };
        for (View v : new View[]{headlineView, bodyView, callToActionView, iconView, imageView, priceView,
                starRatingView, storeView, advertiserView, mediaView}) {
            if (v != null) v.setOnClickListener(click);
        }
        // Here the impression counts as soon as the ad is bound, whereas the SDK records it only
        // once the ad view actually appears on screen.
        ad.recordImpression();
    }

    public NativeAd getNativeAd() { return nativeAd; }

    public void destroy() { nativeAd = null; }

    public void setHeadlineView(View v) { headlineView = v; }

    public View getHeadlineView() { return headlineView; }

    public void setBodyView(View v) { bodyView = v; }

    public View getBodyView() { return bodyView; }

    public void setCallToActionView(View v) { callToActionView = v; }

    public View getCallToActionView() { return callToActionView; }

    public void setIconView(View v) { iconView = v; }

    public View getIconView() { return iconView; }

    public void setImageView(View v) { imageView = v; }

    public View getImageView() { return imageView; }

    public void setPriceView(View v) { priceView = v; }

    public View getPriceView() { return priceView; }

    public void setStarRatingView(View v) { starRatingView = v; }

    public View getStarRatingView() { return starRatingView; }

    public void setStoreView(View v) { storeView = v; }

    public View getStoreView() { return storeView; }

    public void setAdvertiserView(View v) { advertiserView = v; }

    public View getAdvertiserView() { return advertiserView; }

    public void setMediaView(MediaView v) { mediaView = v; }

    public MediaView getMediaView() { return mediaView; }

    public void setAdChoicesView(AdChoicesView v) { adChoicesView = v; }

    public AdChoicesView getAdChoicesView() { return adChoicesView; }
}
