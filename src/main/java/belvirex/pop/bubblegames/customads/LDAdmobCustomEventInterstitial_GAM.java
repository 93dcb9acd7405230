/*
 * Serves interstitial ads as a mediation adapter backed by Ad Manager: the ads SDK calls
 * initialize, then loadInterstitialAd, then showAd, and each step is passed on to an
 * AdManagerInterstitialAd requested with the id under the "parameter" server key. Any non-empty id
 * is accepted; it, the context and the SDK's load callback are stored in fields for
 * LoadInterstitialAd, which reports the asynchronous result through that callback. A successful
 * load returns the event callback that showAd's listener uses for open, close and show failure. A
 * held ad is reused by later loads until it is dismissed or fails to show, when disposeAd clears
 * it.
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

public class LDAdmobCustomEventInterstitial_GAM extends Adapter
        implements MediationInterstitialAd {
    private static final String SAMPLE_AD_UNIT_KEY = "parameter";
    /**
     * Non-null means a load succeeded and the ad has not yet been dismissed or failed to show;
     * loadInterstitialAd checks it to skip a new request.
     */
    private AdManagerInterstitialAd curInterstitialAd;
    private Context curContext;
    /**
     * Holds the value returned by the load callback's onSuccess; showAd's listener reports every
     * full-screen event through it, so a load must have succeeded first.
     */
    private MediationInterstitialAdCallback mediationInterstitialAdCallback;
    /**
     * Load callback from the latest loadInterstitialAd call; the asynchronous result of
     * LoadInterstitialAd goes to whichever callback is stored here when the result arrives.
     */
    private MediationAdLoadCallback<com.google.android.gms.ads.mediation.MediationInterstitialAd, MediationInterstitialAdCallback> curCallBack;
    private String adUnitId;

    /**
     * Starts an asynchronous Ad Manager load with a default request from curContext and adUnitId,
     * so loadInterstitialAd must set both before calling this.
     */
    private void LoadInterstitialAd() {

        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();

        AdManagerInterstitialAd.load(curContext, adUnitId, adRequest, new AdManagerInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull AdManagerInterstitialAd interstitialAd) {
                // The curInterstitialAd reference will be null until
                // an ad is loaded.
                curInterstitialAd = interstitialAd;
                // Hands this adapter to the mediation SDK as the loaded ad and keeps the returned
                // event callback for showAd; the log follows the report.
                mediationInterstitialAdCallback = curCallBack.onSuccess(LDAdmobCustomEventInterstitial_GAM.this);
                Log.i("BSVP InterstitialCE", "onAdLoaded:" + adUnitId);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // With no ad held, the next loadInterstitialAd makes a fresh request.
                curInterstitialAd = null;
                curCallBack.onFailure(loadAdError);
                Log.i("BSVP InterstitialCE", "onAdFailedToLoad:" + loadAdError + " " + adUnitId);
            }
        });
    }

    /**
     * Runs after dismissal or show failure, so the next loadInterstitialAd requests a new ad and
     * showAd returns early until one loads.
     */
    private void disposeAd() {
        mediationInterstitialAdCallback = null;
        curInterstitialAd = null;
        curCallBack = null;
    }

    /**
     * Succeeds only for an Activity context with at least one interstitial-format configuration;
     * only whether that list is empty decides the outcome.
     */
    @Override
    public void initialize(
            @NonNull Context context,
            @NonNull InitializationCompleteCallback initializationCompleteCallback,
            @NonNull List<MediationConfiguration> mediationConfigurations) {
        Log.i("BSVP InterstitialCE", "InterstitialCE init0");
        if (!(context instanceof Activity)) {
            initializationCompleteCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize");
            return;
        }
        List<String> networkConfigurations = new ArrayList<>();
        for (MediationConfiguration configuration : mediationConfigurations) {
            if (configuration.getFormat() == AdFormat.INTERSTITIAL) {
                // A missing key makes Bundle.getString return null, which is still added; an
                // exception here skips only that entry, so if every interstitial entry throws the
                // list stays empty and initialization fails.
                try {
                    networkConfigurations.add(
                            configuration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY));

                } catch (Exception e) {
                    Log.i("LDAdmobCustomEventInterstitial_GAM", "configuration Error:" + e.getMessage());
                }
            }
        }

        if (networkConfigurations.isEmpty()) {
            // With no network configuration to check, our configuration is invalid, so fail initialization.
            initializationCompleteCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize");
            return;
        }
        initializationCompleteCallback.onInitializationSucceeded();
        Log.i("BSVP InterstitialCE", "InterstitialCE init1");

    }

    /**
     * Validates the server-supplied id, records the callback, id and context, then either reuses
     * the held ad or starts a new load.
     */
    @Override
    public void loadInterstitialAd(@NonNull MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration, @NonNull MediationAdLoadCallback<com.google.android.gms.ads.mediation.MediationInterstitialAd, MediationInterstitialAdCallback> callback) {
        // Stored first so the later asynchronous result reaches this call's callback; the
        // rejection branch below reports on the parameter directly.
        curCallBack = callback;

        String adUniId = mediationInterstitialAdConfiguration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY);
        Log.i("BSVP InterstitialCE", "loadAd InterstitialCE: " + adUniId);
        // A missing or empty id is reported as a failed load.
        if (adUniId == null || adUniId.isEmpty()) {
            callback.onFailure(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "Invalid ad unit id: " + adUniId, "belvirex.pop.bubblegames.customads"));
            return;
        }

        // Any non-empty value is taken as the id without a format check.
        adUnitId = adUniId;
        // The new request made below uses the context from this load's configuration.
        curContext = mediationInterstitialAdConfiguration.getContext();
        // If an ad is already held, no request is made, and the held ad is reported as loaded.
        if (curInterstitialAd == null) {
            Log.i("BSVP InterstitialCE", "loadAd InterstitialCE is null and load a new InterstitialCE.");
            LoadInterstitialAd();
        } else {
            Log.i("BSVP InterstitialCE", "loadAd InterstitialCE is not null:" + curInterstitialAd);
            // The held ad is reported as loaded again, and the new onSuccess result replaces the
            // stored event callback.
            mediationInterstitialAdCallback = callback.onSuccess(this);
        }
    }

    /**
     * Needs a held ad; attaches a listener that forwards full-screen events to the mediation
     * callback, then displays the ad.
     */
    @Override
    public void showAd(Context context) {
        if (null == curInterstitialAd) {
            Log.e(
                    "BSVP InterstitialCE",
                    "Tried to show interstitial ad before it was ready. "
                            + "This should in theory never happen. If it does, please contact the plugin owners.");

            return;
        }

        Log.d(
                "BSVP InterstitialCE",
                "ad unit id " + curInterstitialAd.getAdUnitId());

        // Set before show so every show event is forwarded; dismissal and show failure both end in
        // disposeAd, while opening keeps the ad held until it is dismissed.
        curInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                mediationInterstitialAdCallback.onAdClosed();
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
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        curInterstitialAd.show((Activity) context);
    }

    /**
     * No SDK version is given; the mediation SDK receives null.
     */
    @Override
    public VersionInfo getSDKVersionInfo() {
        return null;
    }

    /**
     * No adapter version is given; null is returned.
     */
    @Override
    public VersionInfo getVersionInfo() {
        return null;
    }
}
