/*
 * Acts as a Google Mobile Ads mediation adapter that loads rewarded ads through Google Ad Manager,
 * using the ad unit id found under the "parameter" server parameter. initialize only checks that
 * the context is an Activity and that at least one rewarded configuration exists. loadRewardedAd
 * either starts a request or reuses an ad it still holds, and reports the outcome through the
 * stored load callback. A successful load returns a MediationRewardedAdCallback, which showAd's
 * listeners use to forward open, start, reward, completion and close events. Dismissal or a show
 * failure clears all four instance fields, so the next load makes a new request.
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

public class LDAdmobCustomEventRewardedVideo_GAM1 extends Adapter implements MediationRewardedAd {
    //定義 region name參數
    private static final String SAMPLE_AD_UNIT_KEY = "parameter";
    /**
     * Both loadRewardedAd and showAd set this. The value from showAd is the one cast to Activity,
     * and disposeAd clears it.
     */
    private Context curContext;
    private RewardedAd rewardedAd;   //接收 Rewarded AD 的實體

    /**
     * Every loadRewardedAd call replaces this, and it is read only when a load result arrives. If
     * two loads overlap, both results go to the callback that was stored last.
     */
    private MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback;
    private MediationRewardedAdCallback mediationRewardedAdCallback;  //接收完後存在這 之後要透過這來call google 的event

    /**
     * The mediation SDK creates the adapter from its class name, which needs a public constructor
     * that takes no arguments.
     */
    public LDAdmobCustomEventRewardedVideo_GAM1() {
        super();
    }

    @Override
    public void initialize(Context context,
                           InitializationCompleteCallback initializationCompleteCallback,
                           List<MediationConfiguration> mediationConfigurations) {

        Log.i("BSVP RewardedCE", "ACE RewardedCE init0");
        // A context that is not an Activity ends initialization before any configuration is read.
        if (!(context instanceof Activity)) {
            initializationCompleteCallback.onInitializationFailed("Sample SDK requires an Activity context to initialize");
            return;
        }

        List<String> adUnitIds = new ArrayList<>();
        // Example: with one banner and one rewarded configuration, only the rewarded one adds an
        // entry, so the list has size 1 and initialization succeeds.
        for (MediationConfiguration configuration: mediationConfigurations) {
            Log.i("BSVP RewardedCE", "mediationConfigurations data："+configuration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY));

            if(configuration.getFormat()== AdFormat.REWARDED){
                try {
                    // A rewarded configuration without the key still adds a null entry, so it
                    // counts toward the check below.
                    adUnitIds.add(configuration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY));
                } catch (Exception e) {
                    Log.i("LDAdmobCustomEventRewardedVideo_GAM", "configuration Error:" + e.getMessage());
                }
            }
        }

        // This check fails only when no rewarded configuration was seen at all.
        if (adUnitIds.isEmpty()) {
            initializationCompleteCallback.onInitializationFailed("Sample SDK requires an Activity context to initialize");
            return;
        }

        initializationCompleteCallback.onInitializationSucceeded();
        Log.i("BSVP RewardedCE", "ACE RewardedCE init1");
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        // The callback is stored before the id is checked so that the shared adLoadCallback can
        // report to it later.
        this.mediationAdLoadCallback = mediationAdLoadCallback;
        // getString returns null for a missing key; the check below treats that like an empty id.
        String serverParameter = mediationRewardedAdConfiguration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY);
        Log.i("BSVP RewardedCE", "loadAd RewardedCE: "+serverParameter);
        // A missing or empty unit id is reported through onFailure before returning.
        if (serverParameter == null || serverParameter.isEmpty()) {
            mediationAdLoadCallback.onFailure(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "Invalid ad unit id: " + serverParameter, "belvirex.pop.bubblegames.customads"));
            return;
        }
        curContext = mediationRewardedAdConfiguration.getContext();

        // A previously loaded ad that was never shown is kept and no new request is made; the new
        // callback is told at once that the kept ad is ready.
        if(null==rewardedAd){
            Log.i("BSVP RewardedCE", "loadAd RewardedCE is null and load a new Rewarded.");
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            // Loading is asynchronous: this call returns at once, and the result arrives in
            // adLoadCallback.
            RewardedAd.load(curContext, serverParameter, adRequest, adLoadCallback);
        } else {
            Log.i("BSVP RewardedCE", "loadAd RewardedCE is not null:"+rewardedAd);
            // The callback returned by onSuccess replaces the stored one, so the listeners in
            // showAd report to this request.
            mediationRewardedAdCallback = mediationAdLoadCallback.onSuccess(this);
        }

    }

    @Override
    public void showAd(Context context) {
        // The context passed here must be an Activity because it is cast for show. If no ad is
        // loaded, the method returns without reporting anything.
        curContext = context;

        if (rewardedAd != null) {
            // The content callback is attached before show so that open, failure and dismissal
            // events reach the mediation callback.
            rewardedAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        /** Called when ad is dismissed. */
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            mediationRewardedAdCallback.onAdClosed();
                            Log.d("BSVP RewardedCE", "onAdDismissedFullScreenContent");
                            // Clearing state after dismissal makes the next loadRewardedAd issue a
                            // fresh request instead of reusing the ad that was just shown.
                            disposeAd();
                        }

                        /** Called when ad fails to show. */
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            Log.e("BSVP RewardedCE", "onAdFailedToShowFullScreenContent");
                            mediationRewardedAdCallback.onAdClosed();
                            // A show failure is handled like a dismissal: closed is reported and
                            // all state is cleared.
                            disposeAd();
                        }

                        /** Called when ad is shown. */
                        @Override
                        public void onAdShowedFullScreenContent() {
                            mediationRewardedAdCallback.onAdOpened();
                            mediationRewardedAdCallback.onVideoStart();

                            Log.d("BSVP RewardedCE", "onAdShowedFullScreenContent");
                        }
                    });

            rewardedAd.setImmersiveMode(true);
            rewardedAd.show(
                    (Activity) curContext,
                    new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                            // Handle the reward.
                            mediationRewardedAdCallback.onUserEarnedReward(rewardItem);
                            // The reward is forwarded first, then the video is marked complete.
                            // Completion is reported only from this listener.
                            mediationRewardedAdCallback.onVideoComplete();
                        }
                    });
        }
    }

    /**
     * One listener object serves every load and reads the fields when a result arrives; it
     * captures nothing per request.
     */
    public RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            Log.e("BSVP RewardedCE fail", (loadAdError.getMessage()));
            // Dropping any held ad means the next load retries with a new request.
            rewardedAd = null;

            mediationAdLoadCallback.onFailure(loadAdError);
        }

        @Override
        public void onAdLoaded(@NonNull RewardedAd loadedAd) {
            rewardedAd = loadedAd;
            // The adapter itself is passed as the MediationRewardedAd, and the returned callback
            // is kept for showAd's listeners.
            mediationRewardedAdCallback = mediationAdLoadCallback.onSuccess(LDAdmobCustomEventRewardedVideo_GAM1.this);

        }
    };
    /**
     * Returns the adapter to its unloaded state. The show listeners have no callback until another
     * load succeeds.
     */
    private void disposeAd() {
        mediationAdLoadCallback = null;
        rewardedAd = null;
        mediationRewardedAdCallback = null;
        curContext = null;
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
