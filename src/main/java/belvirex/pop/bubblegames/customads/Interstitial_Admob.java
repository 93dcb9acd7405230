/*
 * Wraps one full-screen interstitial ad from the Google Mobile Ads SDK. loadAd posts a request to
 * the UI thread, optionally with a nested network-extras bundle, stores the loaded ad in
 * curInterstitialAd and tells the listener. show() attaches content and paid-event callbacks and
 * then displays that ad. curInterstitialAd is the shared state: load sets it, and dismissal, a
 * display failure, a failed pre-check or destroy() clear it. Because dismissal clears the ad, each
 * display needs a fresh load that has reached onAdLoaded, and the metadata getters only return
 * data while an ad is held.
 */
package belvirex.pop.bubblegames.customads;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class Interstitial_Admob {
    private Activity activity;
    private String adUnitId;
    private InterstitialListener_Admob callback;
    /**
     * Most recently loaded ad, or null when nothing is ready; show() and every getter test it
     * before use.
     */
    private InterstitialAd curInterstitialAd = null;

    public Interstitial_Admob(Activity act, InterstitialListener_Admob listener) {
        activity = act;
        callback = listener;
    }

    /**
     * Posts the clear to the UI thread, where loadAd's and show's work also runs, so a caller
     * still sees the ad set until that runnable executes; it only drops the reference.
     */
    public void destroy() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("curInterstitialAd", "destroy111");
                curInterstitialAd = null;
                Log.i("curInterstitialAd", "destroy222");
            }
        });
    }

    /**
     * The getAdSource* methods share one path: they walk ResponseInfo to the adapter that filled
     * the ad and read one field. They return "" when no ad is held, it has no response info, or no
     * adapter is recorded.
     */
    public String getAdSourceId() {
        String ads = "";
        if (curInterstitialAd != null && curInterstitialAd.getResponseInfo() != null) {
            Log.i("Interstitial_Admob", "getAdSourceId");
            AdapterResponseInfo loadedAdapterResponseInfo = curInterstitialAd.getResponseInfo().getLoadedAdapterResponseInfo();
            if (loadedAdapterResponseInfo != null) {
                ads = loadedAdapterResponseInfo.getAdSourceId();
            }
        }
        return ads;
    }

    public String getAdSourceInstanceId() {
        String ads = "";
        if (curInterstitialAd != null && curInterstitialAd.getResponseInfo() != null) {
            Log.i("Interstitial_Admob", "getAdSourceInstanceId");
            AdapterResponseInfo loadedAdapterResponseInfo = curInterstitialAd.getResponseInfo().getLoadedAdapterResponseInfo();
            if (loadedAdapterResponseInfo != null) {
                ads = loadedAdapterResponseInfo.getAdSourceInstanceId();
            }
        }
        return ads;
    }

    public String getAdSourceInstanceName() {
        String ads = "";
        if (curInterstitialAd != null && curInterstitialAd.getResponseInfo() != null) {
            Log.i("Interstitial_Admob", "getAdSourceInstanceName");
            AdapterResponseInfo loadedAdapterResponseInfo = curInterstitialAd.getResponseInfo().getLoadedAdapterResponseInfo();
            if (loadedAdapterResponseInfo != null) {
                ads = loadedAdapterResponseInfo.getAdSourceInstanceName();
            }
        }
        return ads;
    }

    public String getAdSourceName() {
        String ads = "";
        if (curInterstitialAd != null && curInterstitialAd.getResponseInfo() != null) {
            Log.i("Interstitial_Admob", "getAdSourceName");
            AdapterResponseInfo loadedAdapterResponseInfo = curInterstitialAd.getResponseInfo().getLoadedAdapterResponseInfo();
            if (loadedAdapterResponseInfo != null) {
                ads = loadedAdapterResponseInfo.getAdSourceName();
            }
        }
        return ads;
    }

    /**
     * Returns the response id of the held ad's ResponseInfo, not the adUnitId field, and null
     * rather than "" when no ad is held.
     */
    public String getAdUnitId() {
        String ads = null;
        if (curInterstitialAd != null && curInterstitialAd.getResponseInfo() != null) {
            ads = curInterstitialAd.getResponseInfo().getResponseId();
        }
        return ads;
    }

    /**
     * Null when no ad or response info is held, unlike the "" default of the ad-source getters.
     */
    public String getMediationAdapterClassName() {
        String ads = null;
        Log.i("curInterstitialAd", "getMediationAdapterClassName1111");
        if (curInterstitialAd != null && curInterstitialAd.getResponseInfo() != null) {
            Log.i("curInterstitialAd", "getMediationAdapterClassName2222");
            ads = curInterstitialAd.getResponseInfo().getMediationAdapterClassName();
        }
        return ads;
    }

    /**
     * Reads a string from the response extras; it can still return null when the key is absent,
     * because Bundle.getString returns null for missing keys.
     */
    public String getMediationValueByKey(String key) {
        String ads = "";
        if (curInterstitialAd != null && curInterstitialAd.getResponseInfo() != null) {
            Log.i("Interstitial_Admob", "getMediationValueByKey::" + key);
            ads = curInterstitialAd.getResponseInfo().getResponseExtras().getString(key);
        }
        return ads;
    }

    /**
     * Returns true unconditionally, so the availability check in show() never rejects; readiness
     * is decided by curInterstitialAd alone.
     */
    public boolean isAdAvailable() {
        return true;
    }

    /**
     * The listener hears onAdLoaded or onAdFailedToLoad for each call, except that a failure is
     * not reported while an earlier ad is still held.
     */
    public void loadAd(final String adUnitIdRes, final String bundleKey, final String userGroupKey, final String userGroupValue) {
        adUnitId = adUnitIdRes;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest;
                Log.e("curInterstitialAd Data", "Interstitial" + adUnitIdRes + "  bundleKey:" + bundleKey + "  userGroupKey:" + userGroupKey + " userGroupValue:" + userGroupValue);
                // All three strings must be non-empty to attach extras; for example bundleKey "k",
                // userGroupKey "g", userGroupValue "" sends a plain request.
                if (bundleKey == null || bundleKey.length() == 0 || userGroupKey == null || userGroupKey.length() == 0 || userGroupValue == null || userGroupValue.length() == 0) {
                    adRequest = new AdRequest.Builder().build();
                } else {
                    // Nests the targeting as {bundleKey: {userGroupKey: userGroupValue}}, e.g.
                    // {"k": {"g": "a"}}, and attaches it as AdMobAdapter network extras.
                    Bundle bundle = new Bundle();
                    Bundle bundle0 = new Bundle();
                    bundle0.putString(userGroupKey, userGroupValue);
                    bundle.putBundle(bundleKey, bundle0);
                    adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle).build();
                }

                InterstitialAd.load(activity, adUnitIdRes, adRequest, new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.e("curInterstitialAd", "Load Fail!" + "curInterstitialAd is Null:: " + ((curInterstitialAd == null) ? "True" : "False"));
                        // A failed reload leaves an ad that is already held in place, and the
                        // failure goes unreported.
                        if (curInterstitialAd != null) return;
                        curInterstitialAd = null;
                        callback.onAdFailedToLoad(loadAdError);
                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        Log.e("curInterstitialAd", "Load Success!");
                        if (ad == null) {
                            Log.i("curInterstitialAd", "Load Success but interstitialAd is Null");
                        }
                        // Replaces any previously held ad with the new one.
                        curInterstitialAd = ad;
                        callback.onAdLoaded();
                    }
                });
            }
        });
    }

    /**
     * The pre-checks run on the caller's thread and report onAdFailedToShow synchronously with
     * code 0; only the actual display is posted to the UI thread.
     */
    public void show() {
        if (activity == null || curInterstitialAd == null) {

            if (activity == null) {
                Log.e("curInterstitialAd", "activity is Null!!");
                curInterstitialAd = null;
                callback.onAdFailedToShow(new AdError(0, "activity is Null", ""));
            } else {
                Log.e("curInterstitialAd", "ad is Null!!");
                curInterstitialAd = null;
                callback.onAdFailedToShow(new AdError(0, "ad is Null", ""));
            }

            return;
        }
        Log.d("curInterstitialAd", "ad unit id " + curInterstitialAd);
        if (!isAdAvailable()) {
            Log.e("curInterstitialAd", "ad is no AdAvailable!!");
            callback.onAdFailedToShow(new AdError(0, "ad is no AdAvailable", ""));
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checks again because destroy() or a dismissal can clear the field between the
                // outer check and this runnable running.
                if (curInterstitialAd == null) return;
                Log.e("curInterstitialAd", "Show Success!");

                // Callbacks are attached just before display. Dismissal and display failure both
                // clear the held ad, so another load is needed before the next show().
                curInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        curInterstitialAd = null;
                        callback.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        curInterstitialAd = null;
                        callback.onAdFailedToShow(adError);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        callback.onAdOpened();
                    }
                });
                // Forwards revenue as precision type, micros and currency code; for example 1500
                // micros means 0.0015 of that currency.
                curInterstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue adValue) {
                        if (callback != null) {
                            callback.onPaidEvent(adValue.getPrecisionType(), adValue.getValueMicros(), adValue.getCurrencyCode());
                        }
                    }
                });

                // A synchronous exception from show is reported as onAdFailedToShow with code 0,
                // and the held ad is dropped.
                try {
                    curInterstitialAd.show(activity);
                } catch (Exception e) {
                    Log.e("curInterstitialAd", "Inter show Fail:" + e.getMessage());
                    curInterstitialAd = null;
                    callback.onAdFailedToShow(new AdError(0, "inter show Fail", ""));
                }
            }
        });
    }

}
