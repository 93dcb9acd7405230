/*
 * Serves rewarded ads to Google Mobile Ads mediation as a custom event: it loads an Ad Manager
 * rewarded ad for the ad unit id found under the "parameter" server key and relays that ad's
 * events back to the SDK. The SDK calls initialize first and then loadRewardedAd, which stores the
 * load callback and either starts RewardedAd.load or, if an ad is still held, reports success at
 * once. A successful load returns the MediationRewardedAdCallback that showAd's listeners later
 * use to report open, video start, reward, completion and close. Once the ad is dismissed or fails
 * to show, all four fields are cleared, so the next load sends a fresh request.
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
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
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

public class LDAdmobCustomEventRewardedVideo_GAM4 extends Adapter implements MediationRewardedAd {

    // A context used to load the ad.

    private Context curContext;
    // A callback object that notifies the Google Mobile Ads SDK if ad loading succeeded or failed.
    private MediationAdLoadCallback mediationAdLoadCallback;

    /**
     * The loaded ad. It is null until onAdLoaded runs and is set back to null when a load fails or
     * a show ends; whether it is null decides whether loadRewardedAd sends a request.
     */
    private RewardedAd rewardedAd;

    // A callback object that notifies the Google Mobile Ads SDK of the loaded ad's
    // show, close and reward events.
    private MediationRewardedAdCallback mediationRewardedAdCallback;

    /**
     * Receives the result of RewardedAd.load and forwards it through the mediationAdLoadCallback
     * stored by the latest loadRewardedAd call, so that field must be set before the request
     * completes.
     */
    public RewardedAdLoadCallback adLoadCallback =new RewardedAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            Log.e("BSVP RewardedCE fail",loadAdError.getMessage());
            // Dropping the ad here makes the next loadRewardedAd call send a new request instead
            // of reporting an old ad.
            rewardedAd=null;
            mediationAdLoadCallback.onFailure(loadAdError);
        }

        @Override
        public void onAdLoaded(@NonNull RewardedAd ad) {
            rewardedAd = ad;
            // onSuccess hands this adapter to the SDK as the loaded ad and returns the callback
            // that showAd's listeners report through.
            mediationRewardedAdCallback = (MediationRewardedAdCallback) mediationAdLoadCallback.onSuccess(LDAdmobCustomEventRewardedVideo_GAM4.this);
        }
    };

    /**
     * Returns the adapter to its unloaded state after a show ends, so a later loadRewardedAd takes
     * the request path.
     */
    private void disposeAd(){
        mediationAdLoadCallback=null;
        rewardedAd=null;
        mediationRewardedAdCallback=null;
        curContext=null;
    }

    // Key used to access the ad unit server parameter.
    private static final String SAMPLE_AD_UNIT_KEY = "parameter";

    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> mediationConfigurations) {
        Log.i("BSVP RewardedCE","ACE RewardedCE init0");
        // Only an Activity context passes; any other context fails initialization before the
        // configurations are read.
        if (!(context instanceof Activity)) {
            initializationCompleteCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize");
            return;
        }

        List<String> adUnitIds = new ArrayList<>();
        // Collects an id from each configuration whose format is REWARDED; every configuration is
        // logged, but other formats are skipped.
        for (MediationConfiguration configuration : mediationConfigurations) {
            Log.i("BSVP RewardedCE","mediationConfigurations data："+configuration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY));
            if (configuration.getFormat() == AdFormat.REWARDED) {
                try {
                    // If reading the parameter throws, the error is logged and only that
                    // configuration is left out, so the loop continues.
                    adUnitIds.add(configuration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY));
                }catch (Exception ex){
                    Log.i("LDAdmobCustomEventRewardedVideo_GAM","configuration Error:"+ex.getMessage());
                }
            }
        }

        // Initialization succeeds only if at least one rewarded configuration was read without an
        // exception; for example, a list holding only banner configurations fails here.
        if (adUnitIds.isEmpty()) {
            initializationCompleteCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize");
            return;
        }

        initializationCompleteCallback.onInitializationSucceeded();

        Log.i("BSVP RewardedCE","ACE RewardedCE init1");
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        // Stored before validation so that the shared adLoadCallback reports to the caller of this
        // most recent load.
        this.mediationAdLoadCallback=mediationAdLoadCallback;
        String serverParameter = mediationRewardedAdConfiguration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY);
        Log.i("BSVP RewardedCE","loadAd RewardedCE: "+serverParameter);
        // A missing or empty ad unit id fails the load with an invalid-request error; no request
        // is sent and curContext is left unchanged.
        if (serverParameter == null || serverParameter.isEmpty()){
            mediationAdLoadCallback.onFailure(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "Invalid ad unit id: " + serverParameter, "belvirex.pop.bubblegames.customads"));
            return;
        }
        curContext=mediationRewardedAdConfiguration.getContext();

        // When an ad is already loaded, no request is sent and this call reports success with
        // the loaded ad.
        if (rewardedAd==null){
            Log.i("BSVP RewardedCE","loadAd RewardedCE is null and load a new Rewarded.");
            // A request with default settings; its result arrives later in adLoadCallback, not in
            // this method.
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            RewardedAd.load(curContext, serverParameter, adRequest, adLoadCallback);
        }else{
            Log.i("BSVP RewardedCE","loadAd RewardedCE is not null:"+rewardedAd);
            mediationRewardedAdCallback = mediationAdLoadCallback.onSuccess(this);
        }

    }

    @Override
    public void showAd(Context context) {
        // The context passed in for showing replaces the one used to load, and show below uses it
        // as an Activity.
        curContext=context;
        // With no ad held, the call returns without showing anything or reporting to the SDK.
        if (rewardedAd!=null){
            // Listeners are registered before show is called so that no full-screen event is
            // missed.
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Perform action when the ad is dismissed.
                    mediationRewardedAdCallback.onAdClosed();
                    Log.d("BSVP RewardedCE", "onAdDismissedFullScreenContent");
                    // Clearing state after the close means a loaded ad is shown at most once; the
                    // next load requests a new one.
                    disposeAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Perform action when the ad fails to show.
                    Log.e("BSVP RewardedCE","onAdFailedToShowFullScreenContent");
                    mediationRewardedAdCallback.onAdClosed();
                    // A failed show also discards the ad and is reported to the SDK as a close,
                    // not as an error.
                    disposeAd();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Perform action when the ad is shown.
                    mediationRewardedAdCallback.onAdOpened();
                    // Opening and video start are both reported at the moment the ad appears on
                    // screen.
                    mediationRewardedAdCallback.onVideoStart();
                    Log.d("BSVP RewardedCE", "onAdShowedFullScreenContent");
                }
            });
            // Immersive mode hides the system bars while the ad is on screen.
            rewardedAd.setImmersiveMode(true);
            rewardedAd.show((Activity)curContext, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Handle the reward.
                    mediationRewardedAdCallback.onUserEarnedReward(rewardItem);
                    // The reward item is passed on unchanged, and the video is marked complete
                    // from the same reward event.
                    mediationRewardedAdCallback.onVideoComplete();
                }
            });
        }
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        // No version information is given for either the ad SDK or this adapter.
        return null;
    }

    @Override
    public VersionInfo getVersionInfo() {
        return null;
    }
}
