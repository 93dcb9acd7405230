/*
 * Loads a native ad through an AdLoader and presents it as an interstitial. At show time it writes
 * the ad, a listener adapter and flags into NativeActivity's static fields, then starts that
 * activity. loadAd stores the ad in curNativeAd, records a load value taken from the response
 * extras and attaches a paid-event listener. show(isRV) either starts NativeActivity or, when
 * nothing is loaded, sends the listener failure, reward and close in turn. destroy() nulls the
 * shared callback field, and the load-success, load-failure, paid, opened and forwarded activity
 * handlers all check it first, so events that arrive after destroy() are dropped.
 */
package belvirex.pop.bubblegames.customads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class Interstitial_Native_Admob {
    private Activity activity;
    private InterstitialListener_Admob callback;
    /**
     * Most recently loaded native ad; show passes it to NativeActivity by reference, and destroy()
     * destroys it.
     */
    private NativeAd curNativeAd = null;
    private String adUnitId;
    /**
     * String form of the value NativeAdLoadValueHelper extracts from the response extras. It is
     * null until a load succeeds, and it keeps its earlier value if extraction throws.
     */
    private String loadValue;


    public Interstitial_Native_Admob(Activity activity, InterstitialListener_Admob callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * All handoff runs on the UI thread. Because the NativeActivity fields are static, each show
     * overwrites whatever an earlier call left there, and they are written before startActivity is
     * called.
     */
    private void ShowNativeAd(final Context context, final boolean isRV) {
        Log.i("NativeAds_Admob", "ShowNativeAd111");
        if (activity == null) {
            Log.e("NativeAds_Admob Interstitial", "ShowNativeAd: activity null");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("NativeAds_Admob", "ShowNativeAd222 (main)");
                NativeActivity.curNativeAd = curNativeAd;
                // Forwards close, open and reward events to this wrapper's listener, and drops
                // them once destroy() has nulled it.
                NativeActivity.mediationAdCallback = new NativeActivityCallBack() {
                    @Override
                    public void onAdClosed() {
                        if (callback != null) {
                            callback.onAdClosed();
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        if (callback != null) {
                            callback.onAdOpened();
                        }
                    }

                    @Override
                    public void onUserEarnedReward() {
                        if (callback != null) {
                            callback.onUserEarnedReward();
                        }
                    }
                };

                NativeActivity.adsId = adUnitId;
                NativeActivity.isAppOpen = false;
                // Comes from show(isRV); the no-argument show() passes false.
                NativeActivity.isRV = isRV;
                NativeActivity.isSelfDestroy = true;
                Log.i("NativeAds_Admob", "ShowNativeAd333");
                Intent intent = new Intent(activity, NativeActivity.class);
                activity.startActivity(intent);
                Log.i("NativeAds_Admob", "ShowNativeAd444");
            }
        });
    }

    /**
     * Destroys the held ad through the SDK and nulls the listener, so a load that is still in
     * flight reports nothing when it finishes.
     */
    public void destroy() {
        if (curNativeAd != null) {
            curNativeAd.destroy();
            curNativeAd = null;
        }
        callback = null;
    }

    /**
     * The getAdSource* methods walk ResponseInfo to the adapter that filled the ad and return ""
     * when no ad, response info or adapter is present.
     */
    public String getAdSourceId() {
        String ans = "";
        if (curNativeAd != null && curNativeAd.getResponseInfo() != null) {
            Log.i("Interstitial_Native_Admob", "getAdSourceId");
            AdapterResponseInfo loadedAdapterResponseInfo = curNativeAd.getResponseInfo().getLoadedAdapterResponseInfo();
            if (loadedAdapterResponseInfo != null) {
                ans = loadedAdapterResponseInfo.getAdSourceId();
            }
        }
        return ans;
    }

    public String getAdSourceInstanceId() {
        String ans = "";
        if (curNativeAd != null && curNativeAd.getResponseInfo() != null) {
            Log.i("Interstitial_Native_Admob", "getAdSourceInstanceId");
            AdapterResponseInfo loadedAdapterResponseInfo = curNativeAd.getResponseInfo().getLoadedAdapterResponseInfo();
            if (loadedAdapterResponseInfo != null) {
                ans = loadedAdapterResponseInfo.getAdSourceInstanceId();
            }
        }
        return ans;
    }

    public String getAdSourceInstanceName() {
        String ans = "";
        if (curNativeAd != null && curNativeAd.getResponseInfo() != null) {
            Log.i("Interstitial_Native_Admob", "getAdSourceInstanceName");
            AdapterResponseInfo loadedAdapterResponseInfo = curNativeAd.getResponseInfo().getLoadedAdapterResponseInfo();
            if (loadedAdapterResponseInfo != null) {
                ans = loadedAdapterResponseInfo.getAdSourceInstanceName();
            }
        }
        return ans;
    }

    public String getAdSourceName() {
        String ans = "";
        if (curNativeAd != null && curNativeAd.getResponseInfo() != null) {
            Log.i("Interstitial_Native_Admob", "getAdSourceName");
            AdapterResponseInfo loadedAdapterResponseInfo = curNativeAd.getResponseInfo().getLoadedAdapterResponseInfo();
            if (loadedAdapterResponseInfo != null) {
                ans = loadedAdapterResponseInfo.getAdSourceName();
            }
        }
        return ans;
    }

    /**
     * Returns the response id of the held ad, or null when there is none.
     */
    public String getAdUnitId() {
        String ans = null;
        if (curNativeAd != null && curNativeAd.getResponseInfo() != null) {
            ans = curNativeAd.getResponseInfo().getResponseId();
        }
        return ans;
    }

    public String getMediationAdapterClassName() {
        String ans = null;
        Log.i("NativeAds_Admob", "getMediationAdapterClassName1111");
        if (curNativeAd != null && curNativeAd.getResponseInfo() != null) {
            Log.i("NativeAds_Admob", "getMediationAdapterClassName2222");
            ans = curNativeAd.getResponseInfo().getMediationAdapterClassName();
        }
        return ans;
    }

    public String getMediationLoadValue() {
        return loadValue;
    }

    /**
     * Can return null for a key that is absent, because Bundle.getString does.
     */
    public String getMediationValueByKey(String key) {
        String ans = "";
        if (curNativeAd != null && curNativeAd.getResponseInfo() != null) {
            Log.i("Interstitial_Native_Admob", "getMediationValueByKey::" + key);
            ans = curNativeAd.getResponseInfo().getResponseExtras().getString(key);
        }
        return ans;
    }

    /**
     * Sends the request with no custom targeting.
     */
    public void loadAd(String adUnitIdRes) {
        loadAd(adUnitIdRes, null, null);
    }

    public void show() {
        show(false);
    }

    /**
     * The unit id is stored first because ShowNativeAd later passes it to NativeActivity. Unlike
     * Interstitial_Admob, the loader is built and started on the caller's thread.
     */
    public void loadAd(String adUnitIdRes, final String targetingKey, final String targetingValue) {
        Log.i("NativeAds_Admob", "Native start load::" + adUnitIdRes);

        adUnitId = adUnitIdRes;

        AdLoader.Builder builder = new AdLoader.Builder(activity, adUnitId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
                        // If destroy() ran before the ad arrived, the new ad is destroyed at once
                        // and nothing is reported, so no ad is held after destroy.
                        if (callback == null) {
                            Log.i("NativeAds_Admob", "callback is null.");
                            if (nativeAd != null) {
                                nativeAd.destroy();
                            }
                            return;
                        }
                        if (nativeAd == null) {
                            Log.i("NativeAds_Admob", "loadAd Native fail！== nativeAd is null.");
                            callback.onAdFailedToLoad(new AdError(1, "nativeAd is Null", ""));
                        } else {
                            // Stored before the extras are read, so the ad stays held even if
                            // logging or value extraction throws; the catch lets onAdLoaded still
                            // fire.
                            curNativeAd = nativeAd;
                            try {
                                Bundle extras = nativeAd.getResponseInfo().getResponseExtras();
                                if (extras != null) {
                                    for (String k : extras.keySet()) {
                                        Log.i("NativeAds_Admob", "ResponseExtras[" + k + "]=" + extras.get(k));
                                    }
                                    Log.i("NativeAds_Admob", "ResponseExtras.toString=" + extras);
                                } else {
                                    Log.i("NativeAds_Admob", "ResponseExtras=null");
                                }

                                // The helper receives the extras even when they are null.
                                loadValue = String.valueOf(NativeAdLoadValueHelper.getLoadValueFromExtras(extras));
                                Log.i("NativeAds_Admob", "loadAd Native loadValue::" + loadValue);
                            } catch (Exception e) {
                                Log.e("NativeAds_Admob", "loadAd Native loadValue::" + loadValue);
                            }

                            // This listener checks callback for null, so a paid event after
                            // destroy() is dropped.
                            curNativeAd.setOnPaidEventListener(new OnPaidEventListener() {
                                @Override
                                public void onPaidEvent(AdValue adValue) {
                                    if (callback != null) {
                                        callback.onPaidEvent(adValue.getPrecisionType(), adValue.getValueMicros(), adValue.getCurrencyCode());
                                    }
                                }
                            });

                            Log.i("NativeAds_Admob", "loadAd Native success");
                            callback.onAdLoaded();
                        }
                    }
                });

        // Video assets start muted.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        builder.withNativeAdOptions(new NativeAdOptions.Builder()
                .setAdChoicesPlacement(0)
                .setVideoOptions(videoOptions)
                .build());

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // A failure is ignored while an ad from an earlier load is still held, so a ready
                // ad is not reported as failed.
                if (curNativeAd != null) return;
                Log.i("NativeAds_Admob", "Native onAdFailedToLoad " + loadAdError.getMessage());
                curNativeAd = null;
                // callback is cleared by destroy() while a load may still be pending
                if (callback != null) {
                    // Rewraps the LoadAdError as a plain AdError with the same code, message and
                    // domain.
                    callback.onAdFailedToLoad(new AdError(loadAdError.getCode(), loadAdError.getMessage(), loadAdError.getDomain()));
                }
            }

            @Override
            public void onAdOpened() {
                Log.i("NativeAds_Admob", "Native onAdOpened");
                // Like the failure path, this checks callback for null.
                if (callback != null) {
                    callback.onAdOpened();
                }
            }
        }).build();

        AdRequest.Builder adBuilder = new AdRequest.Builder();
        // Targeting is added only when both key and value are non-null; empty strings pass, e.g.
        // ("", "x") is still added.
        if (targetingKey != null && targetingValue != null) {
            adBuilder.addCustomTargeting(targetingKey, targetingValue);
        }
        AdRequest adRequest = adBuilder.build();
        adLoader.loadAd(adRequest);
    }

    /**
     * When nothing can be shown, the listener receives onAdFailedToShow, then onUserEarnedReward,
     * then onAdClosed, in that order. Otherwise presentation is handed to ShowNativeAd, and
     * curNativeAd stays set, so a second show hands over the same ad again.
     */
    public void show(boolean isRV) {
        if (activity == null || curNativeAd == null) {
            if (activity == null) {
                Log.e("NativeAds_Admob Interstitial", "activity is Null!!");
                callback.onAdFailedToShow(new AdError(0, "activity is null", ""));
            } else {
                Log.e("NativeAds_Admob Interstitial", "curNativeAd is Null!!");
                callback.onAdFailedToShow(new AdError(0, "ad is null", ""));
            }
            callback.onUserEarnedReward();
            callback.onAdClosed();
            return;
        }
        Log.d("NativeAds_Admob", "ad unit id " + ((curNativeAd != null) ? true : false));
        ShowNativeAd(activity, isRV);
    }

}
