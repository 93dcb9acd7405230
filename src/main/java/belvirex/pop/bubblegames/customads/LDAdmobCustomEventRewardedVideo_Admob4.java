/*
 * Wraps a Google Mobile Ads rewarded ad as a mediation rewarded ad, reading its ad unit id from
 * the server parameter "parameter". The mediation layer initializes the adapter, then asks it to
 * load, then to show. The load step saves the mediation callback, and the shared adLoadCallback
 * answers through it once the SDK finishes loading. The callback returned on success is what the
 * show listeners use to report opening, video start, reward, completion and closing. After a
 * dismissal or a failed show, disposeAd nulls every field so the next load starts from scratch.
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

public class LDAdmobCustomEventRewardedVideo_Admob4 extends Adapter implements MediationRewardedAd {
    /**
     * Server-parameter key holding the ad unit id for both configuration checks and loads.
     */
    private static final String SAMPLE_AD_UNIT_KEY = "parameter";
    private Context curContext;
    /**
     * Ad waiting to be shown; loadRewardedAd skips the network request while it is set.
     */
    private RewardedAd rewardedAd;

    /**
     * The latest caller's load callback, used by both the synchronous failure path and
     * adLoadCallback.
     */
    private MediationAdLoadCallback mediationAdLoadCallback;

    /**
     * Obtained from onSuccess; it stays null until a successful load and is null again after
     * disposeAd.
     */
    private MediationRewardedAdCallback mediationRewardedAdCallback;

    /**
     * Asynchronous load listener passed to every RewardedAd.load call from loadRewardedAd.
     */
    public RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
            // Handle the error.
            Log.e("BSVP RewardedCE fail", adError.getMessage());
            // Dropping the ad guarantees the next load request goes to the SDK.
            rewardedAd = null;
            mediationAdLoadCallback.onFailure(adError);

        }

        @Override
        public void onAdLoaded(@NonNull RewardedAd ad) {
            rewardedAd = ad;
            // The mediation layer receives this adapter as the ad to show and returns the event
            // callback stored for showAd.
            mediationRewardedAdCallback = (MediationRewardedAdCallback) mediationAdLoadCallback.onSuccess(LDAdmobCustomEventRewardedVideo_Admob4.this);
        }
    };

    /**
     * Ends the ad's lifecycle; with rewardedAd null, the next loadRewardedAd issues a new request.
     */
    private void disposeAd()
    {
        mediationAdLoadCallback = null;
        rewardedAd = null;
        mediationRewardedAdCallback = null;
        curContext = null;
    }

    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> list) {
        Log.i("BSVP RewardedCE", "ACE RewardedCE init0");

        // Only an Activity context passes; the later show also casts to Activity.
        if (!(context instanceof Activity)) {
            initializationCompleteCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize");
            return;
        }

        // Keeps the ids of REWARDED configurations only; a list holding only interstitial
        // configurations, for example, leaves this empty and initialization fails.
        List<String> configurationList = new ArrayList<>();
        for (MediationConfiguration configuration : list) {
            Log.i("BSVP RewardedCE", "mediationConfigurations data：" + configuration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY));
            if (configuration.getFormat() == AdFormat.REWARDED) {
                configurationList.add(configuration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY));
            }
        }

        // An empty result fails initialization with the same message used for a non-Activity
        // context.
        if (configurationList.isEmpty()) {
            initializationCompleteCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize");
            return;
        }

        initializationCompleteCallback.onInitializationSucceeded();
        Log.i("BSVP RewardedCE", "ACE RewardedCE init1");
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        // Saved first so that every later outcome of this request reaches this caller.
        this.mediationAdLoadCallback = mediationAdLoadCallback;
        String adUnitId = mediationRewardedAdConfiguration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY);
        Log.i("BSVP RewardedCE", "loadAd RewardedCE: " + adUnitId);

        // The id must exist, be non-empty and contain "ca-app-pub"; otherwise the request fails at
        // once with ERROR_CODE_INVALID_REQUEST.
        if (adUnitId != null && !adUnitId.isEmpty() && adUnitId.contains("ca-app-pub")) {
            curContext = mediationRewardedAdConfiguration.getContext();
            // An already loaded ad is handed to mediation directly; only a missing ad triggers an
            // SDK load.
            if(rewardedAd == null) {
                Log.i("BSVP RewardedCE", "loadAd RewardedCE is null and load a new Rewarded.");
                RewardedAd.load(curContext, adUnitId,
                        new AdRequest.Builder().build(), adLoadCallback);
            }
            else{
                Log.i("BSVP RewardedCE", "loadAd RewardedCE is not null:"+ rewardedAd);
                mediationRewardedAdCallback = mediationAdLoadCallback.onSuccess(this);
            }

        } else {
            mediationAdLoadCallback.onFailure(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "Invalid ad unit id: " + adUnitId, "belvirex.pop.bubblegames.customads"));
        }
    }

    @Override
    public void showAd(Context context) {
        curContext = context;
        // Showing is skipped silently when no ad is loaded.
        if (rewardedAd != null) {
            // Registered before show so that the SDK's open and close events reach mediation.
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // The close is reported before disposeAd, because disposeAd nulls the callback.
                    mediationRewardedAdCallback.onAdClosed();
                    Log.d("BSVP RewardedCE", "onAdDismissedFullScreenContent");
                    disposeAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.e("BSVP RewardedCE", "onAdFailedToShowFullScreenContent");
                    // A show failure is forwarded as a close, and the state is then reset for the
                    // next load.
                    mediationRewardedAdCallback.onAdClosed();
                    disposeAd();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // The showed event maps to both opened and video start.
                    mediationRewardedAdCallback.onAdOpened();
                    mediationRewardedAdCallback.onVideoStart();
                    Log.d("BSVP RewardedCE", "onAdShowedFullScreenContent");

                }
            });
            rewardedAd.setImmersiveMode(true);
            // The context must be an Activity for this cast to succeed.
            rewardedAd.show((Activity) context, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Handle the reward.

                    mediationRewardedAdCallback.onUserEarnedReward(rewardItem);
                    // Completion follows the reward in the same listener call.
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
