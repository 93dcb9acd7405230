/*
 * Connects a Google Mobile Ads mediation interstitial slot to an Ad Manager interstitial.
 * initialize only requires an Activity context and at least one interstitial configuration.
 * loadInterstitialAd takes the ad unit id from the server parameter "parameter" and either loads
 * asynchronously or reports an ad it still holds. The held ad and two callbacks are fields shared
 * by load, show and disposal. showAd needs a stored ad, forwards full-screen events to the
 * mediation callback, and clears the state with disposeAd once the ad is dismissed or fails to
 * show.
 */
package belvirex.pop.bubblegames.customads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdRequest;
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

public class LDAdmobCustomEventInterstitial_GAM2 extends Adapter implements MediationInterstitialAd {
    /**
     * Server-parameter key read by initialize and by loadInterstitialAd to get the ad unit id.
     */
    private static final String SAMPLE_AD_UNIT_KEY = "parameter";
    /**
     * Obtained from onSuccess of the load callback; the full-screen listener in showAd sends
     * opened, closed and failed-to-show events through it, and disposeAd clears it.
     */
    private MediationInterstitialAdCallback mediationInterstitialAdCallback;
    /**
     * Load callback of the latest loadInterstitialAd call; an asynchronous load reports to
     * whatever callback is stored here when its result arrives, so a newer load call redirects an
     * older pending result.
     */
    private MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> curCallBack;
    /**
     * Ad from the last successful load; while non-null, loadInterstitialAd reports it instead of
     * loading, and showAd displays it.
     */
    private AdManagerInterstitialAd curInterstitialAd;
    /**
     * Both this id and the context below are set by loadInterstitialAd before LoadInterstitialAd
     * uses them; disposeAd does not reset them.
     */
    private String adUnitId;
    private Context curContext;

    /**
     * Issues a default Ad Manager request for adUnitId with curContext, which must already be set;
     * the outcome comes back later through the anonymous callback.
     */
    private void LoadInterstitialAd(){
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        AdManagerInterstitialAd.load(curContext, adUnitId, adRequest,
                new AdManagerInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AdManagerInterstitialAd interstitialAd) {
                        // Storing the ad before reporting success means it is already in place if
                        // showAd follows the success.
                        curInterstitialAd = interstitialAd;
                        mediationInterstitialAdCallback = curCallBack.onSuccess(LDAdmobCustomEventInterstitial_GAM2.this);
                        Log.i("BSVP InterstitialCE", "onAdLoaded:"+adUnitId);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A null field makes the next loadInterstitialAd send a fresh request.
                        curInterstitialAd = null;
                        curCallBack.onFailure(loadAdError);
                        Log.i("BSVP InterstitialCE", "onAdFailedToLoad:"+ loadAdError +" "+adUnitId);
                    }
                });
    }

    /**
     * Resets the held ad and both callbacks, so the following loadInterstitialAd starts a new
     * request instead of reporting a used ad.
     */
    private void disposeAd(){
        mediationInterstitialAdCallback = null;
        curInterstitialAd = null;
        curCallBack = null;
    }

    @Override
    public void initialize(@NonNull Context context,
                           @NonNull InitializationCompleteCallback initializationCompleteCallback,
                           @NonNull List<MediationConfiguration> list) {
        Log.i("BSVP InterstitialCE", "InterstitialCE init0");
        if (!(context instanceof Activity)) {
            // Sample SDK requires an Activity context to initialize
            initializationCompleteCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize"
            );
            return;
        }

        // Collect the ad unit ids of the interstitial configurations.
        List<String> adUnitIds = new ArrayList<>();
        // Bundle.getString yields null for a missing key, so such a configuration still adds a
        // null entry; only a thrown exception skips a configuration, after logging it.
        for (MediationConfiguration configuration : list) {
            if(configuration.getFormat() == AdFormat.INTERSTITIAL) {
                try{
                    String unitId = configuration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY);
                    adUnitIds.add(unitId);
                }catch (Exception e){
                    Log.i("LDAdmobCustomEventInterstitial_GAM", "configuration Error:"+ e.getMessage());
                }
            }
        }

        // Example: [banner, interstitial lacking the key] produces adUnitIds = [null], not empty,
        // so initialization succeeds; [banner] alone leaves it empty and fails. The ids are
        // discarded after this check.
        if (adUnitIds.isEmpty()) {
            // No app ID found
            initializationCompleteCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize"
            );
            return;
        }

        // Indicate that initialization was successful.
        initializationCompleteCallback.onInitializationSucceeded();
        Log.i("BSVP InterstitialCE", "InterstitialCE init1");
    }

    @Override
    public void loadInterstitialAd(@NonNull MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration,
                                   @NonNull MediationAdLoadCallback<MediationInterstitialAd,
                                           MediationInterstitialAdCallback> mediationAdLoadCallback) {
        // Assigned before validation, so even an invalid-id call becomes the target of any load
        // still pending.
        curCallBack = mediationAdLoadCallback;
        // getString returns null for an absent key, which the check below routes to the failure
        // branch.
        String tmpAdUnitId = mediationInterstitialAdConfiguration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY);
        Log.i("BSVP InterstitialCE", "loadAd InterstitialCE: "+tmpAdUnitId);
        // A null or empty id reports a load failure to the load callback.
        if(tmpAdUnitId != null && !tmpAdUnitId.isEmpty()) {
            adUnitId = tmpAdUnitId;
            curContext = mediationInterstitialAdConfiguration.getContext();
            // When an ad is already held, no new request is sent and the held ad is reported to
            // the new callback and kept for showAd.
            if(curInterstitialAd == null){
                Log.i("BSVP InterstitialCE", "loadAd InterstitialCE is null and load a new InterstitialCE.");
                LoadInterstitialAd();
            }else{
                Log.i("BSVP InterstitialCE", "loadAd InterstitialCE is not null:"+curInterstitialAd);
                // curCallBack equals mediationAdLoadCallback here; the newly returned callback
                // replaces the previous one, so show events reach the latest caller.
                mediationInterstitialAdCallback = curCallBack.onSuccess(this);
            }
        } else {
            // Fails with ERROR_CODE_INVALID_REQUEST and this package name as the error domain,
            // leaving adUnitId, curContext and any held ad as they were.
            mediationAdLoadCallback.onFailure(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "Invalid ad unit id: " + tmpAdUnitId, "belvirex.pop.bubblegames.customads"));
        }
    }

    @Override
    public void showAd(Context context) {
        // Without a held ad, as before any successful load or after disposeAd, only an error is
        // logged and no mediation callback is called.
        if (curInterstitialAd == null) {
            Log.e(
                    "BSVP InterstitialCE",
                    "Tried to show interstitial ad before it was ready. This should in theory never"
                            + " happen. If it does, please contact the plugin owners."
            );
        } else {
            Log.d("BSVP InterstitialCE", "ad unit id " + curInterstitialAd.getAdUnitId());
            // The listener must be attached before show so this presentation's events are
            // forwarded; every showAd call installs a new one.
            curInterstitialAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                            mediationInterstitialAdCallback.onAdOpened();
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            mediationInterstitialAdCallback.onAdClosed();
                            // Disposing after onAdClosed forces a new request on the next load; a
                            // failed show below is handled the same way.
                            disposeAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(
                                @NonNull AdError adError) {
                            mediationInterstitialAdCallback.onAdFailedToShow(adError);
                            disposeAd();
                        }
                    });

            // The context is cast to Activity, so showAd expects the Activity that hosts the ad.
            curInterstitialAd.show((Activity)context);
        }
    }

    // No SDK version info is reported.
    @Override
    public VersionInfo getSDKVersionInfo() {
        return null;
    }

    // No adapter version info is reported.
    @Override
    public VersionInfo getVersionInfo() {
        return null;
    }
}
