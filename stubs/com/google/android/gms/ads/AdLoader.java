// Stand-in for the Google Mobile Ads (AdMob) SDK: plain behaviour so the project's code runs; not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/**
 * Loads native ads. The answer comes on the main thread: an empty or malformed ad unit id (see
 * StandIn) fails through the AdListener; otherwise a NativeAd made from the request (see NativeAd)
 * goes to the loaded listener.
 */
public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final AdListener adListener;
    private int pending;

    private AdLoader(Builder b) {
        adUnitId = b.adUnitId;
        nativeListener = b.nativeListener;
        adListener = b.adListener;
    }

    public boolean isLoading() { return pending > 0; }

    public void loadAd(final AdRequest request) {
        pending++;
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                pending--;
                LoadAdError error = StandIn.loadError(adUnitId);
                if (error != null) {
                    if (adListener != null) adListener.onAdFailedToLoad(error);
                    return;
                }
                NativeAd ad = new NativeAd(adUnitId, request, StandIn.response(adUnitId, request), adListener);
                if (nativeListener != null) nativeListener.onNativeAdLoaded(ad);
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * The options are ignored in this stub; the real builder applies them to the native ads it
         * loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() { return new AdLoader(this); }
    }
}
