/*
 * Wraps a regular Google Mobile Ads interstitial as a mediation interstitial that the mediation
 * layer initializes, asks to load, and later asks to show. initialize only checks for an Activity
 * context and at least one interstitial configuration. loadInterstitialAd validates the ad unit
 * id, then either loads a new ad or reports the cached one as ready, and stores the event callback
 * that onSuccess returns. showAd forwards full-screen events to that callback, and closing or a
 * show failure calls disposeAd so the next load fetches a fresh ad.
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

public class LDAdmobCustomEventInterstitial_Admob extends Adapter implements MediationInterstitialAd {
    /**
     * Bundle key read from the server parameters, in both initialize and loadInterstitialAd, to
     * get the ad unit id.
     */
    private static final String SAMPLE_AD_UNIT_KEY = "parameter";
    private String adUnitId;
    /**
     * Ad kept from a successful load until it is dismissed or fails to show; while it is non-null,
     * loadInterstitialAd reports success without a new request.
     */
    private InterstitialAd curInterstitialAd;
    private Context curContext;
    /**
     * Event callback returned by onSuccess; showAd's listener calls it, so a load must have
     * succeeded before the ad is shown.
     */
    private MediationInterstitialAdCallback mediationInterstitialAdCallback;
    private MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> curCallBack;

    /**
     * Reads curContext and adUnitId, which loadInterstitialAd sets beforehand, and reports the
     * asynchronous result through curCallBack.
     */
    private void LoadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(curContext, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The curInterstitialAd reference will be null until
                        // an ad is loaded.
                        curInterstitialAd = interstitialAd;
                        mediationInterstitialAdCallback = curCallBack.onSuccess(LDAdmobCustomEventInterstitial_Admob.this);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Cleared so the next load requests a new ad instead of offering a stale
                        // one.
                        curInterstitialAd = null;
                        curCallBack.onFailure(loadAdError);
                    }
                });
    }

    /**
     * Runs after the ad closes or fails to show; with curInterstitialAd null, the following load
     * requests a new ad.
     */
    private void disposeAd(){
        mediationInterstitialAdCallback = null;
        curInterstitialAd = null;
        curCallBack = null;
    }

    /**
     * Fails for a non-Activity context or when no configuration has the interstitial format; the
     * collected ids serve only that check. Example: one banner plus one interstitial configuration
     * gives a one-entry list and success, even if its id is missing, since null is still added.
     */
    @Override
    public void initialize(
            @NonNull final Context context,
            @NonNull final InitializationCompleteCallback completionCallback,
            @NonNull List<MediationConfiguration> mediationConfigurations) {
        Log.i("BSVP InterstitialCE", "InterstitialCE init0");
        if (!(context instanceof Activity)) {
            completionCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize");
            return;
        }

        List<String> configurations = new ArrayList<>();
        for (MediationConfiguration configuration : mediationConfigurations) {
            Log.i("BSVP InterstitialCE", "mediationConfigurations data"+configuration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY));
            if (configuration.getFormat() == AdFormat.INTERSTITIAL) {
                configurations.add(configuration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY));
            }
        }
        if (configurations.isEmpty()) {
            completionCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize");
            return;
        }

        completionCallback.onInitializationSucceeded();
        Log.i("BSVP InterstitialCE", "InterstitialCE init1");
    }

    @Override
    public void loadInterstitialAd(
            @NonNull final MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration,
            @NonNull
                    MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
                            callback) {
        curCallBack = callback;
        String serverParameters = mediationInterstitialAdConfiguration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY);

        Log.i("BSVP InterstitialCE", "loadAd InterstitialCE: "+serverParameters);

        // Only AdMob ad unit ids are accepted.
        if(serverParameters == null || serverParameters.isEmpty() || !serverParameters.contains("ca-app-pub")) {
            // The test is a substring match: null, "" or "abc" fail with the invalid-request code
            // and the rejected value, while any string containing the prefix passes.
            callback.onFailure(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "Invalid ad unit id: " + serverParameters, "belvirex.pop.bubblegames.customads"));
            return;
        }

        // Stored in fields because LoadInterstitialAd takes no arguments and reads them from
        // there.
        adUnitId = serverParameters;
        curContext = mediationInterstitialAdConfiguration.getContext();

        if(curInterstitialAd == null) {
            Log.i("BSVP InterstitialCE", "loadAd InterstitialCE is null and load a new InterstitialCE.");
            LoadInterstitialAd();
        }
        else{
            Log.i("BSVP InterstitialCE", "loadAd InterstitialCE is not null:"+curInterstitialAd);
            // A cached ad is offered again without a request, and the newly returned event
            // callback replaces the previous one.
            mediationInterstitialAdCallback = callback.onSuccess(this);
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

    /**
     * A load must have succeeded first, and the context must be an Activity because it is cast
     * before showing; the listener is set again on each call.
     */
    public void showAd(Context context) {
        if (curInterstitialAd != null) {
            Log.d(
                    "BSVP InterstitialCE",
                    "ad unit id " + curInterstitialAd.getAdUnitId());
            curInterstitialAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                            mediationInterstitialAdCallback.onAdOpened();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            mediationInterstitialAdCallback.onAdFailedToShow(adError);
                            disposeAd();
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // onAdClosed runs before disposeAd because disposeAd clears the
                            // callback.
                            mediationInterstitialAdCallback.onAdClosed();
                            disposeAd();
                        }
                    });

            curInterstitialAd.show((Activity) context);
        } else {
            // With no loaded ad, nothing is shown and mediation receives no event, only this log
            // entry.
            Log.e(
                    "BSVP InterstitialCE",
                    "Tried to show interstitial ad before it was ready. "
                            + "This should in theory never happen. If it does, please contact the plugin owners.");
        }
    }

}
