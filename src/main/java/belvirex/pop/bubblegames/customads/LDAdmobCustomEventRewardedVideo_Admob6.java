/*
 * Lets the Google Mobile Ads mediation layer load and show rewarded ads through the SDK's
 * RewardedAd, with one object serving as both the adapter and the rewarded ad. loadRewardedAd
 * reads the unit id from the server parameters and either starts RewardedAd.load or reports an ad
 * it still holds. adLoadCallback stores the loaded ad and gets back from the mediation layer the
 * callback that showAd's listeners forward events to. The four instance fields are the shared
 * state: showAd acts only after a successful load, and the end of a show clears them all through
 * disposeAd.
 */
package belvirex.pop.bubblegames.customads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

public class LDAdmobCustomEventRewardedVideo_Admob6 extends Adapter implements MediationRewardedAd {

    private static final String SAMPLE_AD_UNIT_KEY = "parameter";

    /**
     * Overwritten by every loadRewardedAd call, so an asynchronous load result goes to whichever
     * request's callback was stored last.
     */
    private MediationAdLoadCallback mediationAdLoadCallback;
    /**
     * Returned by the mediation layer once a load succeeds; the listeners set in showAd call it,
     * so it must be set before an ad is shown.
     */
    private MediationRewardedAdCallback mediationRewardedAdCallback;
    private Context curContext;
    /**
     * Held from a successful load until a show ends or fails; while it is non-null, loadRewardedAd
     * reuses it and showAd can display it.
     */
    private RewardedAd rewardedAd;

    public RewardedAdLoadCallback adLoadCallback =
            new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    Log.e("BSVP RewardedCE fail", adError.getMessage());
                    // Clearing the ad here makes the next loadRewardedAd request a fresh ad rather
                    // than report an old one.
                    rewardedAd = null;
                    mediationAdLoadCallback.onFailure(adError);
                }

                @Override
                public void onAdLoaded(@NonNull RewardedAd ad) {
                    rewardedAd = ad;
                    // The cast is needed because the stored load callback field is a raw type; the
                    // callback returned here is the one showAd's listeners use.
                    mediationRewardedAdCallback = (MediationRewardedAdCallback) mediationAdLoadCallback.onSuccess(LDAdmobCustomEventRewardedVideo_Admob6.this);
                }
            };

    /**
     * Resets every field after a show, so the next loadRewardedAd finds no held ad and starts a
     * new load.
     */
    private void disposeAd(){
        mediationAdLoadCallback = null;
        rewardedAd = null;
        mediationRewardedAdCallback = null;
        curContext = null;
    }

    /**
     * Succeeds only when the context is an Activity and at least one configuration has the
     * rewarded format; the collected ids serve only that test. For example, one banner and one
     * rewarded configuration give a one-element list and success.
     */
    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> mediationConfigurations) {
        Log.i("BSVP RewardedCE", "ACE RewardedCE init0");
        if (!(context instanceof Activity)) {
            // Context is not an Activity, return error.
            initializationCompleteCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize");
            return;
        }

        // Collect the ad unit parameters of rewarded configurations
        List<String> adUnitIds = new ArrayList<>();
        for (MediationConfiguration configuration : mediationConfigurations) {
            Log.i("BSVP RewardedCE","mediationConfigurations data："+configuration.getServerParameters().getString("parameter"));
            if (configuration.getFormat() == AdFormat.REWARDED) {
                adUnitIds.add(configuration.getServerParameters().getString("parameter"));
            }
        }

        if (adUnitIds.isEmpty()) {
            initializationCompleteCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize");
            return;
        }
        initializationCompleteCallback.onInitializationSucceeded();
        Log.i("BSVP RewardedCE", "ACE RewardedCE init1");
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        this.mediationAdLoadCallback = mediationAdLoadCallback;
        String unitId = mediationRewardedAdConfiguration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY);
        Log.i("BSVP RewardedCE", "loadAd RewardedCE: " + unitId);
        // Only a unit id containing "ca-app-pub" starts a load; any other id is reported as
        // a failed load.
        if (unitId != null && !unitId.isEmpty() && unitId.contains("ca-app-pub")) {
            curContext = mediationRewardedAdConfiguration.getContext();
            // An ad still held from an earlier load is kept and reported as loaded; no new load
            // happens for this request.
            if(null == rewardedAd) {
                Log.i("BSVP RewardedCE", "loadAd RewardedCE is null and load a new Rewarded.");
                // Returns at once; success or failure arrives later through adLoadCallback.
                RewardedAd.load(curContext, unitId, new AdRequest.Builder().build(), adLoadCallback);
            }
            else{
                Log.i("BSVP RewardedCE", "loadAd RewardedCE is not null:"+rewardedAd);
                mediationRewardedAdCallback = mediationAdLoadCallback.onSuccess(this);
            }
        } else {
            mediationAdLoadCallback.onFailure(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "Invalid ad unit id: " + unitId, "belvirex.pop.bubblegames.customads"));
        }
    }

    /**
     * Does nothing when no ad is held, so no callback fires if called before a successful load;
     * the context must be an Activity because it is cast for show().
     */
    @Override
    public void showAd(Context context) {
        curContext = context;
        if(null != rewardedAd){
            // Listeners are registered before show() so the opened and started events of this
            // display are caught.
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    mediationRewardedAdCallback.onAdClosed();
                    Log.d("BSVP RewardedCE", "onAdDismissedFullScreenContent");
                    // Runs after onAdClosed because disposeAd nulls the callback field that
                    // onAdClosed is called on.
                    disposeAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.e("BSVP RewardedCE", "onAdFailedToShowFullScreenContent");
                    // A failed show is reported to the mediation layer as a close, and the held ad
                    // is dropped so a new one is loaded next time.
                    mediationRewardedAdCallback.onAdClosed();
                    disposeAd();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    mediationRewardedAdCallback.onAdOpened();
                    //Video has started.
                    mediationRewardedAdCallback.onVideoStart();
                    Log.d("BSVP RewardedCE", "onAdShowedFullScreenContent");
                }
            });
            rewardedAd.setImmersiveMode(true);
            rewardedAd.show(((Activity)curContext), new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Reward is reported before video completion, and both come only from the
                    // reward listener, so onVideoComplete is sent only when the reward is earned.
                    mediationRewardedAdCallback.onUserEarnedReward(rewardItem);
                    mediationRewardedAdCallback.onVideoComplete();
                }
            });
        }
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        return null;
    }

    @Override
    public VersionInfo getVersionInfo() {
        return null;
    }
}
