// Stand-in for the Google Mobile Ads (AdMob) SDK: plain behaviour so the project's code runs; not the real SDK.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandIn;

/**
 * A rewarded ad. load answers on the main thread (an empty or malformed ad unit id fails, see StandIn); show runs the
 * FullScreenContentCallback in order: shown, impression, then the reward (one unit, to the reward
 * listener when there is one), then dismissed. An ad shows once.
 */
public class RewardedAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    /**
     * The reward is fixed at one unit with an empty type; the real SDK gives the amount and type
     * set for the ad unit.
     */
    private final RewardItem rewardItem = new RewardItem(1, "");
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean immersiveMode;
    private boolean shown;

    private RewardedAd(String adUnitId, ResponseInfo responseInfo) {
        this.adUnitId = adUnitId;
        this.responseInfo = responseInfo;
    }

    public static void load(Context context, final String adUnitId, final AdRequest request,
                            final RewardedAdLoadCallback callback) {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                LoadAdError error = StandIn.loadError(adUnitId);
                if (error != null) callback.onAdFailedToLoad(error);
                else callback.onAdLoaded(new RewardedAd(adUnitId, StandIn.response(adUnitId, request)));
            }
        });
    }

    public String getAdUnitId() { return adUnitId; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public RewardItem getRewardItem() { return rewardItem; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }

    public void setImmersiveMode(boolean immersiveMode) { this.immersiveMode = immersiveMode; }

    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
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
        StandIn.showFullScreen(callback, rewardListener == null ? null : new Runnable() {
            @Override
            public void run() { rewardListener.onUserEarnedReward(rewardItem); }
        });
    }
}
