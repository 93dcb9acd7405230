// Stand-in for the Google Mobile Ads (AdMob) SDK: plain behaviour so the project's code runs; not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A banner view. loadAd answers on the main thread: an empty or malformed ad unit id (see
 * StandIn), or no size, fails to load; otherwise a placeholder banner (the ad unit id on a solid band) is put in and the listener
 * hears loaded, then impression.
 */
public abstract class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean destroyed;

    protected BaseAdView(Context context) { super(context); }

    protected BaseAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * This stub lets the id and the size be set again; the real view throws on a second set.
     */
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public String getAdUnitId() { return adUnitId; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public AdSize getAdSize() { return adSize; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public AdListener getAdListener() { return adListener; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public void loadAd(final AdRequest request) {
        destroyed = false;
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                LoadAdError error = StandIn.loadError(adUnitId);
                if (error == null && adSize == null) {
                    error = new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                            "The ad size must be set before loadAd is called.", AdRequest.ERROR_DOMAIN, null);
                }
                if (error != null) {
                    if (adListener != null) adListener.onAdFailedToLoad(error);
                    return;
                }
                responseInfo = StandIn.response(adUnitId, request);
                removeAllViews();
                TextView band = new TextView(getContext());
                band.setText(adUnitId);
                band.setGravity(Gravity.CENTER);
                band.setBackgroundColor(Color.rgb(40, 90, 160));
                band.setTextColor(Color.WHITE);
                addView(band, new LayoutParams(adSize.getWidthInPixels(getContext()),
                        adSize.getHeightInPixels(getContext()), Gravity.CENTER));
                if (adListener != null) {
                    adListener.onAdLoaded();
                    adListener.onAdImpression();
                }
            }
        });
    }

    /**
     * Empty here; the real view pauses and resumes its ad.
     */
    public void pause() {}

    public void resume() {}

    public void destroy() {
        destroyed = true;
        removeAllViews();
        responseInfo = null;
    }
}
