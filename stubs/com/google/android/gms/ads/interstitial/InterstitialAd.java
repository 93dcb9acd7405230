// Stand-in for the Google Mobile Ads (AdMob) SDK: plain behaviour so the project's code runs; not the real SDK.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandIn;

/**
 * An interstitial. load answers on the main thread (an empty or malformed ad unit id fails, see StandIn); show runs the
 * FullScreenContentCallback in order: shown, impression, dismissed. An ad shows once.
 */
public class InterstitialAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean immersiveMode;
    private boolean shown;

    protected InterstitialAd(String adUnitId, ResponseInfo responseInfo) {
        this.adUnitId = adUnitId;
        this.responseInfo = responseInfo;
    }

    public static void load(Context context, final String adUnitId, final AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                LoadAdError error = StandIn.loadError(adUnitId);
                if (error != null) callback.onAdFailedToLoad(error);
                else callback.onAdLoaded(new InterstitialAd(adUnitId, StandIn.response(adUnitId, request)));
            }
        });
    }

    public String getAdUnitId() { return adUnitId; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    /**
     * This stub keeps the listener but never calls it, unlike the SDK, which reports each paid
     * event to it.
     */
    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }

    /**
     * In this stub immersiveMode is stored but never read; in the SDK it sets whether the ad shows
     * in immersive mode.
     */
    public void setImmersiveMode(boolean immersiveMode) { this.immersiveMode = immersiveMode; }

    public void show(Activity activity) {
        final FullScreenContentCallback callback = fullScreenContentCallback;
        if (shown) {
            StandIn.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onAdFailedToShowFullScreenContent(StandIn.reusedError());
                }
            });
            return;
        }
        shown = true;
        StandIn.showFullScreen(callback, null);
    }
}
