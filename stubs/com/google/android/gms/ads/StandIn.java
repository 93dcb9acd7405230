// Stand-in for the Google Mobile Ads (AdMob) SDK: plain behaviour so the project's code runs; not the real SDK.
package com.google.android.gms.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.Map;
import java.util.UUID;

/**
 * What the stand-in's loads share: answers go to the main thread; an empty ad unit id, or one
 * that is neither an AdMob id (ca-app-pub-PUBLISHER/UNIT) nor an Ad Manager path (/NETWORK/UNIT),
 * fails with a LoadAdError; any other id is filled by the AdMob network itself, and the response carries what
 * the request was given (custom targeting and the AdMob network extras) as its extras.
 */
public final class StandIn {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandIn() {}

    public static void post(Runnable r) { MAIN.post(r); }

    /** The load error for [adUnitId], or null when it can be filled. */
    public static LoadAdError loadError(String adUnitId) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id: it is empty.",
                    AdRequest.ERROR_DOMAIN, null);
        }
        boolean adMob = adUnitId.startsWith("ca-app-pub-") && adUnitId.indexOf('/') > 0;
        boolean adManager = adUnitId.startsWith("/");
        if (!adMob && !adManager) {
            return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id: " + adUnitId,
                    AdRequest.ERROR_DOMAIN, null);
        }
        return null;
    }

    public static ResponseInfo response(String adUnitId, AdRequest request) {
        Bundle extras = new Bundle();
        if (request != null) {
            Bundle network = request.getNetworkExtrasBundle(AdMobAdapter.class);
            if (network != null) extras.putAll(network);
            for (Map.Entry<String, String> e : request.getCustomTargeting().entrySet()) {
                extras.putString(e.getKey(), e.getValue());
            }
        }
        AdapterResponseInfo adapter = new AdapterResponseInfo(AdMobAdapter.class.getName(), "admob",
                "AdMob Network", adUnitId, adUnitId);
        return new ResponseInfo(UUID.randomUUID().toString(), adapter, extras);
    }

    /** A second show of one full-screen ad fails, as the ad is used up. */
    public static AdError reusedError() {
        return new AdError(1, "The ad has already been shown.", AdRequest.ERROR_DOMAIN);
    }

    /**
     * Runs a full-screen show on the main thread: shown, impression, [reward], dismissed (the
     * stand-in's user closes the ad at once).
     */
    public static void showFullScreen(final FullScreenContentCallback callback, final Runnable reward) {
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAdShowedFullScreenContent();
                    callback.onAdImpression();
                }
                if (reward != null) reward.run();
                if (callback != null) callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
