/*
 * Serves as a Google Mobile Ads mediation adapter that loads and shows a single rewarded ad.
 * initialize only checks the context and configurations. loadRewardedAd stores the load callback
 * and starts RewardedAd.load with the shared adLoadCallback, which keeps the loaded ad and gets
 * the MediationRewardedAdCallback from onSuccess. showAd attaches full-screen and reward listeners
 * to the held ad and forwards their events to that callback. Dismissal or a failed show calls
 * disposeAd, which clears all four instance fields so the next load requests a fresh ad.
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

public class LDAdmobCustomEventRewardedVideo_Admob1 extends Adapter implements MediationRewardedAd {
    /**
     * Server-parameter key whose value is read as the ad unit id, both in initialize and in
     * loadRewardedAd.
     */
    private static final String SAMPLE_AD_UNIT_KEY = "parameter";
    /**
     * Stored by every loadRewardedAd call and used later by adLoadCallback to report the
     * asynchronous result, so a load must go through loadRewardedAd first.
     */
    private MediationAdLoadCallback mediationAdLoadCallback;
    /**
     * Non-null means a loaded ad is held: loadRewardedAd reuses it and showAd shows it.
     */
    private RewardedAd rewardedAd;
    /**
     * Obtained from onSuccess; every open, close, video and reward event raised during showAd is
     * forwarded here.
     */
    private MediationRewardedAdCallback mediationRewardedAdCallback;
    private Context curContext;

    public LDAdmobCustomEventRewardedVideo_Admob1() {

    }

    /**
     * Succeeds only when the context is an Activity and at least one configuration has the
     * REWARDED format; the collected ids count only by being non-empty. Example: with three
     * configurations, one REWARDED and lacking the key, getString yields null, the list holds one
     * null entry, and initialization still succeeds.
     */
    @Override
    public void initialize(
            Context context,
            InitializationCompleteCallback initializationCompleteCallback,
            List<MediationConfiguration> mediationConfigurations) {
        Log.i("BSVP RewardedCE","ACE RewardedCE init0");

        if (!(context instanceof Activity)) {
            // The context has to be an Activity; report an error through the callback.
            initializationCompleteCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize");
            return;
        }

        // Collect the ad unit ids of the rewarded configurations.
        List<String> adUnitIds = new ArrayList();
        for (MediationConfiguration configuration : mediationConfigurations) {
            Log.i("BSVP RewardedCE","mediationConfigurations data："+configuration.getServerParameters().getString(
                    SAMPLE_AD_UNIT_KEY));
            if (configuration.getFormat() == AdFormat.REWARDED) {
                adUnitIds.add(
                        configuration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY));
            }
        }

        if (adUnitIds.isEmpty()) {
            // Error if no Ad Unit used. Send the error through the callback to report the issue to
            // the Google Mobile Ads SDK.
            initializationCompleteCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize");
            return;
        }

        // Send the success callback to notify the Google Mobile Ads SDK that the networks
        // initialization completed and ad request can start.
        initializationCompleteCallback.onInitializationSucceeded();
        Log.i("BSVP RewardedCE","ACE RewardedCE init1");
    }

    @Override
    public VersionInfo getVersionInfo() {
        return null;
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        return null;
    }

    /**
     * The callback is stored before validation so the asynchronous result can reach it. A missing
     * key fails with the message "Invalid ad unit id: null", because string concatenation renders
     * null as text.
     */
    @Override
    public void loadRewardedAd(
            MediationRewardedAdConfiguration adConfiguration,
            MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
                    mediationAdLoadCallback) {
        this.mediationAdLoadCallback = mediationAdLoadCallback;
        String adUnit = adConfiguration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY);
        Log.i("BSVP RewardedCE","loadAd RewardedCE: "+adUnit);
        if(adUnit == null || adUnit.isEmpty()){
            mediationAdLoadCallback.onFailure(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "Invalid ad unit id: " + adUnit, "belvirex.pop.bubblegames.customads"));
            return;
        }
        // Only parameter values containing "ca-app-pub" lead to a request. Any other non-empty
        // value is reported as a failed load.
        if(adUnit.contains("ca-app-pub")){
            curContext = adConfiguration.getContext();
        } else {
            mediationAdLoadCallback.onFailure(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "Invalid ad unit id: " + adUnit, "belvirex.pop.bubblegames.customads"));
            return;
        }

        // An ad that is already held is kept instead of requesting another one. It is replaced
        // only after disposeAd or a failed load clears it.
        if(rewardedAd==null) {
            Log.i("BSVP RewardedCE","loadAd RewardedCE is null and load a new Rewarded.");
            // The result arrives later in adLoadCallback, which reports success or failure through
            // the callback stored above.
            RewardedAd.load(curContext, adUnit,
                    new AdRequest.Builder().build(), adLoadCallback);
        } else {
            Log.i("BSVP RewardedCE","loadAd RewardedCE is not null:"+rewardedAd);
            // Reports success at once with the held ad and replaces the event callback with the
            // one returned for this request.
            mediationRewardedAdCallback = mediationAdLoadCallback.onSuccess(this);
        }
    }

    /**
     * Does nothing, and reports nothing, when no ad is held. The full-screen listener is set
     * before show so that no event is missed; the context given here must be an Activity because
     * of the cast at show.
     */
    public void showAd(Context context){
        this.curContext = context;
        if(rewardedAd!=null){
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    mediationRewardedAdCallback.onAdClosed();
                    Log.d("BSVP RewardedCE", "onAdDismissedFullScreenContent");
                    // Clearing state after closing makes the next loadRewardedAd request a new ad
                    // rather than reuse this one.
                    disposeAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    Log.e("BSVP RewardedCE", "onAdFailedToShowFullScreenContent");
                    // A failed show is reported as a close, and the state is then cleared as after
                    // a dismissal.
                    mediationRewardedAdCallback.onAdClosed();
                    disposeAd();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    mediationRewardedAdCallback.onAdOpened();
                    mediationRewardedAdCallback.onVideoStart();
                    Log.d("BSVP RewardedCE", "onAdShowedFullScreenContent");
                }
            });
            rewardedAd.setImmersiveMode(true);
            rewardedAd.show((Activity)curContext, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Handle the reward.
                    mediationRewardedAdCallback.onUserEarnedReward(rewardItem);
                    // Video completion is signalled only when a reward is earned, right after the
                    // reward is passed on.
                    mediationRewardedAdCallback.onVideoComplete();
                }
            });
        }
    }

    /**
     * One instance serves every load of this adapter and writes into the enclosing object's
     * fields.
     */
    public RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback(){
        @Override
        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
            // The parameter shadows the field of the same name, hence the qualified this.
            LDAdmobCustomEventRewardedVideo_Admob1.this.rewardedAd = rewardedAd;
            // onSuccess returns the callback that showAd's listeners forward events to; the cast
            // is needed because the stored load callback is a raw type.
            mediationRewardedAdCallback = (MediationRewardedAdCallback) mediationAdLoadCallback.onSuccess(LDAdmobCustomEventRewardedVideo_Admob1.this);
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
            Log.e("BSVP RewardedCE fail",adError.getMessage());
            rewardedAd = null;
            mediationAdLoadCallback.onFailure(adError);
        }
    };

    /**
     * Resets every instance field, so the next loadRewardedAd stores a new load callback and, with
     * no held ad, issues a new request.
     */
    private void disposeAd(){
        mediationAdLoadCallback = null;
        rewardedAd = null;
        mediationRewardedAdCallback = null;
        curContext = null;
    }

}
