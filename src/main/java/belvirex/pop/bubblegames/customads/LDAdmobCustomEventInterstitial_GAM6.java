/*
 * Serves as a custom mediation adapter that loads and shows a single Ad Manager interstitial,
 * keyed by the unit id in the server parameters. The expected call order is initialize, then
 * loadInterstitialAd, then showAd. Loading stores the callback, id and context in fields, which
 * the asynchronous load handlers and the full-screen listener read later. An ad kept from an
 * earlier load is reported again without a new request, until a close or a failed show clears it
 * through disposeAd.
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
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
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

public class LDAdmobCustomEventInterstitial_GAM6 extends Adapter implements  MediationInterstitialAd{
    private static final String SAMPLE_AD_UNIT_KEY = "parameter";
    /**
     * Current ad; null means none is loaded. The load and show paths both test it.
     */
    private AdManagerInterstitialAd curInterstitialAd;
    /**
     * Obtained from onSuccess. The full-screen listener calls it, so it has to be present once an
     * ad is shown.
     */
    private MediationInterstitialAdCallback mediationInterstitialAdCallback;
    private String adUnitId;
    /**
     * Set on every load request. Because the load handlers read it at completion, an overlapping
     * request receives the result of the earlier load.
     */
    private MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> curCallBack;
    private Context curContext;

    /**
     * Builds a plain Ad Manager request and loads it asynchronously, relying on adUnitId and
     * curContext already being set by loadInterstitialAd.
     */
    private void LoadInterstitialAd(){
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        AdManagerInterstitialAd.load(curContext, this.adUnitId, adRequest,
                new AdManagerInterstitialAdLoadCallback(){
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A failed load leaves no ad, so the next request triggers a new load.
                        curInterstitialAd = null;
                        curCallBack.onFailure(loadAdError);
                        Log.i("BSVP InterstitialCE", "onAdFailedToLoad:" + loadAdError + " " + adUnitId);
                    }

                    @Override
                    public void onAdLoaded(@NonNull AdManagerInterstitialAd interstitialAd) {
                        // Kept before notifying onSuccess so the held ad is visible to any later
                        // call.
                        curInterstitialAd = interstitialAd;

                        //当广告加载成功时，通知Google Mobile Ads SDK
                        mediationInterstitialAdCallback = curCallBack.onSuccess(LDAdmobCustomEventInterstitial_GAM6.this);
                        Log.i("BSVP InterstitialCE", "onAdLoaded:" + adUnitId);
                    }
                });
    }

    /**
     * Resets the ad and both callbacks once a shown ad ends. adUnitId and curContext are kept
     * until the next request sets them.
     */
    private void disposeAd(){
        mediationInterstitialAdCallback = null;
        curInterstitialAd = null;
        curCallBack = null;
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
     * The result is failure when the context is not an Activity or when no interstitial entry
     * could be read, and success otherwise.
     */
    @Override
    public void initialize(
            @NonNull Context context,
            @NonNull InitializationCompleteCallback initializationCompleteCallback,
            @NonNull List<MediationConfiguration> mediationConfigurations) {
        Log.i("BSVP InterstitialCE", "InterstitialCE init0");

        // This sample Sdk requires an Activity context to initialize
        if (!(context instanceof Activity)) {
            initializationCompleteCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize");
            return;
        }

        // Collect the ad unit ids configured for interstitials.
        List<String> adUnitIds = new ArrayList<>();
        for (MediationConfiguration configuration : mediationConfigurations) {
            if (configuration.getFormat() == AdFormat.INTERSTITIAL){
                // Exceptions from the lookup are logged per configuration and do not stop the
                // loop. For example, four interstitial entries with two throwing yield two ids and
                // succeed.
                try {
                    String unitId = configuration.getServerParameters().getString("parameter");
                    adUnitIds.add(unitId);
                } catch (Exception e) {
                    Log.i("LDAdmobCustomEventInterstitial_GAM", "configuration Error:" + e.getMessage());
                }
            }
        }

        // The ids are used only for this emptiness test and are discarded afterwards.
        if (adUnitIds.isEmpty()){
            initializationCompleteCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize");
        }else{
            initializationCompleteCallback.onInitializationSucceeded();

            Log.i("BSVP InterstitialCE", "InterstitialCE init1");

        }
    }

    @Override
    public void loadInterstitialAd(
            @NonNull MediationInterstitialAdConfiguration adConfiguration,
            @NonNull MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback) {
        // Recorded before the id check, because the asynchronous load handlers report through this
        // field.
        curCallBack = callback;
        String sampleAdUnitIdPars = adConfiguration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY);
        Log.i("BSVP InterstitialCE", "loadAd InterstitialCE: " + sampleAdUnitIdPars);
        // A missing or empty ad unit id reports a failure and returns without loading.
        if (sampleAdUnitIdPars == null || sampleAdUnitIdPars.isEmpty()) {
            callback.onFailure(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "Invalid ad unit id: " + sampleAdUnitIdPars, "belvirex.pop.bubblegames.customads"));
            return;
        }
        adUnitId = sampleAdUnitIdPars;
        // Overwrites any earlier context, so each load uses its own request's context.
        curContext = adConfiguration.getContext();
        // If an ad is already held, no new load starts and the held ad is reported as loaded.
        if(this.curInterstitialAd == null) {
            Log.i("BSVP InterstitialCE", "loadAd InterstitialCE is null and load a new InterstitialCE.");
            LoadInterstitialAd();
        }else{
            Log.i("BSVP InterstitialCE", "loadAd InterstitialCE is not null:" + this.curInterstitialAd);
            // The returned event callback replaces the stored one, so later show events go to the
            // newest.
            mediationInterstitialAdCallback = callback.onSuccess(this);
        }

    }

    /**
     * The context must be an Activity because of the cast, or ClassCastException is thrown.
     * Without a held ad, only an error is logged.
     */
    @Override
    public void showAd(Context context) {
        if(this.curInterstitialAd == null) {
            Log.e(
                    "BSVP InterstitialCE",
                    "Tried to show interstitial ad before it was ready. " +
                            "This should in theory never happen. If it does, please contact the plugin owners."
            );
        }else {
            // The interstitialAd reference will be null until
            // 当加载onAdLoaded时非null。
            Log.d("BSVP InterstitialCE", "ad unit id " + this.curInterstitialAd.getAdUnitId());
            // The listener is attached just before show so that close and show-failure events
            // reach the mediation callback. Both of those end states clear the held ad through
            // disposeAd, while opening keeps it.
            this.curInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    mediationInterstitialAdCallback.onAdClosed();
                    // After dismissal, the next load request fetches a new ad rather than
                    // reporting this one again.
                    disposeAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    mediationInterstitialAdCallback.onAdFailedToShow(adError);
                    disposeAd();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    mediationInterstitialAdCallback.onAdOpened();
                }
            });
            this.curInterstitialAd.show((Activity) context);
        }
    }
}
