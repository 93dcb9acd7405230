// Stand-in for the Google Mobile Ads (AdMob) SDK: plain behaviour so the project's code runs; not the real SDK.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandIn;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/** An Ad Manager interstitial: loads and shows as InterstitialAd does. */
public class AdManagerInterstitialAd extends InterstitialAd {
    private AdManagerInterstitialAd(String adUnitId, ResponseInfo responseInfo) { super(adUnitId, responseInfo); }

    public static void load(Context context, final String adUnitId, final AdManagerAdRequest request,
                            final AdManagerInterstitialAdLoadCallback callback) {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                LoadAdError error = StandIn.loadError(adUnitId);
                if (error != null) callback.onAdFailedToLoad(error);
                else callback.onAdLoaded(new AdManagerInterstitialAd(adUnitId, StandIn.response(adUnitId, request)));
            }
        });
    }
}
