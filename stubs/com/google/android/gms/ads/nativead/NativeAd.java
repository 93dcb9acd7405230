// Stand-in for the Google Mobile Ads (AdMob) SDK: plain behaviour so the project's code runs; not the real SDK.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.MuteThisAdListener;
import com.google.android.gms.ads.MuteThisAdReason;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A loaded native ad. Its texts come from the request's custom targeting under the asset's name
 * (headline, body, call_to_action, advertiser, store, price, star_rating); the headline falls back
 * to the ad unit id, the others to null. Its icon and main image are placeholders: one solid shape
 * each, in colours taken from the ad unit id. It carries no video.
 */
public class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private final String advertiser;
    private final String store;
    private final String price;
    private final Double starRating;
    private final Image icon;
    private final List<Image> images;
    private final MediaContent mediaContent;
    private final ResponseInfo responseInfo;
    private final AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private MuteThisAdListener muteThisAdListener;
    private boolean muted;
    private boolean impressionRecorded;
    private boolean destroyed;

    public NativeAd(String adUnitId, AdRequest request, ResponseInfo responseInfo, AdListener adListener) {
        // The text assets are read from the request's custom targeting here, whereas the real SDK
        // fills a native ad's assets from the ad response.
        Map<String, String> given = request == null ? Collections.<String, String>emptyMap() : request.getCustomTargeting();
        String named = given.get("headline");
        headline = named != null ? named : adUnitId;
        body = given.get("body");
        callToAction = given.get("call_to_action");
        advertiser = given.get("advertiser");
        store = given.get("store");
        price = given.get("price");
        Double rating = null;
        try {
            if (given.get("star_rating") != null) rating = Double.valueOf(given.get("star_rating"));
        } catch (NumberFormatException ignored) {
        }
        starRating = rating;
        int hash = adUnitId.hashCode();
        icon = new Image(shape(0xFF000000 | (hash & 0x7F7F7F), 128, 128), null, 1.0);
        Drawable main = shape(0xFF000000 | ((hash >>> 8) & 0x7F7F7F) | 0x404040, 1200, 628);
        images = new ArrayList<>();
        images.add(new Image(main, null, 1.0));
        mediaContent = new MediaContent(main);
        this.responseInfo = responseInfo;
        this.adListener = adListener;
    }

    private static Drawable shape(int color, int width, int height) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setSize(width, height);
        return d;
    }

    public String getHeadline() { return headline; }

    public String getBody() { return body; }

    public String getCallToAction() { return callToAction; }

    public String getAdvertiser() { return advertiser; }

    public String getStore() { return store; }

    public String getPrice() { return price; }

    public Double getStarRating() { return starRating; }

    public Image getIcon() { return icon; }

    public List<Image> getImages() { return images; }

    public MediaContent getMediaContent() { return mediaContent; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

    public void setMuteThisAdListener(MuteThisAdListener listener) { muteThisAdListener = listener; }

    /** Mutes the ad once and tells the mute listener. */
    public void muteThisAd(MuteThisAdReason reason) {
        if (muted) return;
        muted = true;
        if (muteThisAdListener != null) muteThisAdListener.onAdMuted();
    }

    public void destroy() { destroyed = true; }

    /** Called by NativeAdView when the ad is bound: the first time counts as the impression. */
    void recordImpression() {
        if (impressionRecorded || destroyed) return;
        impressionRecorded = true;
        if (adListener != null) adListener.onAdImpression();
    }

    /** A click on one of the bound asset views opens the ad. */
    void performClick() {
        if (destroyed || adListener == null) return;
        adListener.onAdClicked();
        adListener.onAdOpened();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    /** One image asset. */
    public static class Image {
        private final Drawable drawable;
        private final Uri uri;
        private final double scale;

        public Image(Drawable drawable, Uri uri, double scale) {
            this.drawable = drawable;
            this.uri = uri;
            this.scale = scale;
        }

        public Drawable getDrawable() { return drawable; }

        public Uri getUri() { return uri; }

        public double getScale() { return scale; }
    }
}
