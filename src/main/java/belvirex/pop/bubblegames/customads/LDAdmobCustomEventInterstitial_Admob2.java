/*
 * Acts as a Google Mobile Ads mediation adapter. It reads an ad unit ID from the server parameter
 * stored under the "parameter" key, loads an ordinary interstitial for that ID through
 * InterstitialAd.load, and reports the result through the mediation load callback. initialize
 * checks only that the context is an Activity and that at least one interstitial configuration
 * exists. loadInterstitialAd stores the callback, ID and context in fields that LoadInterstitialAd
 * then reads. A loaded ad stays cached until showAd's full-screen callback reports dismissal or a
 * failure to show; disposeAd then clears it.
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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;

import java.util.ArrayList;
import java.util.List;

public class LDAdmobCustomEventInterstitial_Admob2 extends Adapter implements MediationInterstitialAd {

    /**
     * Null before any successful load and after disposeAd; that null is what makes
     * loadInterstitialAd request a new ad instead of reusing this one.
     */
    private InterstitialAd curInterstitialAd;
    /**
     * Returned by the load callback's onSuccess; showAd's full-screen callback uses it to forward
     * opened, closed and failed-to-show events.
     */
    private MediationInterstitialAdCallback mediationInterstitialAdCallback;
    /**
     * Replaced by every loadInterstitialAd call, so an asynchronous load result goes to whichever
     * callback is stored here when the SDK answers.
     */
    private MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> curCallBack;

    private String adUnitId;
    private Context curContext;
    
    private static final String SAMPLE_AD_UNIT_KEY = "parameter";

    /**
     * Reads adUnitId and curContext from fields rather than parameters, so it must run only after
     * loadInterstitialAd has assigned them.
     */
    private void LoadInterstitialAd() {
        AdRequest request = new AdRequest.Builder().build();

        InterstitialAd.load(
                curContext, adUnitId, request,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        curInterstitialAd = interstitialAd;
                        // Reporting success hands this adapter to the mediation layer and returns
                        // the callback that showAd later relies on.
                        mediationInterstitialAdCallback = curCallBack.onSuccess(LDAdmobCustomEventInterstitial_Admob2.this);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Leaves no cached ad after a failed load, so the next loadInterstitialAd
                        // call starts a fresh request.
                        curInterstitialAd = null;
                        curCallBack.onFailure(loadAdError);
                    }
                });
    }
    /**
     * Clears per-ad state after dismissal or a failed show, so a shown ad is not reported as ready
     * again on the next load.
     */
    private void disposeAd() {
        this.mediationInterstitialAdCallback = null;
        this.curInterstitialAd = null;
        this.curCallBack = null;
		
    }

    @Override
    public void initialize(@NonNull Context context, @NonNull InitializationCompleteCallback initializationCompleteCallback, @NonNull List<MediationConfiguration> mediationConfigurations) {
		Log.i("BSVP InterstitialCE", "InterstitialCE init0");
        if (!(context instanceof Activity)) {
            // The context passed in is not an Activity. The SDK requires an Activity to initialize
            // so pass an alternate message to the SDK.
            initializationCompleteCallback.onInitializationFailed("Sample SDK requires an Activity context to initialize");
            return;
        }

        // Only interstitial-format configurations are collected; the list serves just to check
        // that at least one exists.
        List<String> requiredAdUnitIds = new ArrayList<>();
        for (MediationConfiguration mediationConfiguration : mediationConfigurations) {
            Log.i("BSVP InterstitialCE", "mediationConfigurations data" + mediationConfiguration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY));
            if (mediationConfiguration.getFormat() == AdFormat.INTERSTITIAL) {
                requiredAdUnitIds.add(mediationConfiguration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY));
            }
        }

        // With no interstitial configuration, initialization fails even though the context check
        // passed.
        if (requiredAdUnitIds.isEmpty()) {
            initializationCompleteCallback.onInitializationFailed("Sample SDK requires an Activity context to initialize");
            return;
        }

        initializationCompleteCallback.onInitializationSucceeded();
		Log.i("BSVP InterstitialCE", "InterstitialCE init1");

    }

    @Override
    public void loadInterstitialAd(@NonNull MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration, @NonNull MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback) {
        this.curCallBack = mediationAdLoadCallback;
        String tempAdUnitId = mediationInterstitialAdConfiguration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY);
        Log.i("BSVP InterstitialCE", "loadAd InterstitialCE: " + tempAdUnitId);
        // The ID must be non-null, non-empty and contain "ca-app-pub"; otherwise the load fails at
        // once with an invalid-request error and only curCallBack has changed.
        if(tempAdUnitId == null || tempAdUnitId.isEmpty() || !tempAdUnitId.contains("ca-app-pub")){
            mediationAdLoadCallback.onFailure(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "Invalid ad unit id: " + tempAdUnitId, "belvirex.pop.bubblegames.customads"));
            return;
        }

        this.adUnitId = tempAdUnitId;
        this.curContext = mediationInterstitialAdConfiguration.getContext();

        // An ad from an earlier load that has not been shown yet is reported as ready immediately,
        // without a new request.
        if(this.curInterstitialAd == null) {
            Log.i("BSVP InterstitialCE", "loadAd InterstitialCE is null and load a new InterstitialCE.");
            this.LoadInterstitialAd();
        }
        else {
            Log.i("BSVP InterstitialCE", "loadAd InterstitialCE is not null:" + curInterstitialAd);
            this.mediationInterstitialAdCallback = this.curCallBack.onSuccess(this);
        }
    }

    @Override
    public void showAd(Context context) {
        // Without a loaded ad the call only logs and returns, and no mediation callback is
        // notified.
        if (this.curInterstitialAd == null) {
            Log.e("BSVP InterstitialCE", "Tried to show interstitial ad before it was ready. This should in theory never happen. If it does, please contact the plugin owners.");
            return;
        }

        Log.d("BSVP InterstitialCE", "ad unit id " + this.curInterstitialAd.getAdUnitId());
        this.curInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                mediationInterstitialAdCallback.onAdOpened();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                mediationInterstitialAdCallback.onAdFailedToShow(adError);
                // Clearing state here means the next loadInterstitialAd call requests a new ad.
                disposeAd();
            }

            @Override
            public void onAdDismissedFullScreenContent( ) {
                mediationInterstitialAdCallback.onAdClosed();
                disposeAd();
            }
        });
        // The context is cast to Activity, so any other Context type throws ClassCastException
        // here.
        this.curInterstitialAd.show((Activity) context);
    }

    /**
     * Reports no version information; both version methods return null.
     */
    @Override
    public VersionInfo getSDKVersionInfo() {

        return null;
    }

    @Override
    public VersionInfo getVersionInfo() {
        return null;
    }
}
