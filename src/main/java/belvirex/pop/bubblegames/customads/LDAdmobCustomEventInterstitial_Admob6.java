/*
 * Wraps a Google Mobile Ads interstitial in the mediation Adapter interface and reads its ad unit
 * id from the server parameters. initialize checks for an Activity context and for at least one
 * interstitial configuration. loadInterstitialAd validates the id, then loads asynchronously or
 * reuses a held ad. In either case it reports success through the stored load callback and keeps
 * the event callback that is returned. showAd displays the ad and relays its events, and on close
 * or show failure it resets the state so that a later request fetches a new ad.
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

public class LDAdmobCustomEventInterstitial_Admob6 extends Adapter
        implements MediationInterstitialAd {
    /**
     * Key looked up in the server parameters by initialize and by loadInterstitialAd.
     */
    private static final String SAMPLE_AD_UNIT_KEY = "parameter";
    /**
     * Changes only when a request passes validation; LoadInterstitialAd loads with it.
     */
    private String adUnitId;
    private Context curContext;

    /**
     * Held from a successful load until disposeAd; loadInterstitialAd uses its presence to decide
     * whether to load.
     */
    private InterstitialAd curInterstitialAd;
    /**
     * Set on every load request and cleared by disposeAd, so it always belongs to the most recent
     * request.
     */
    private MediationAdLoadCallback<MediationInterstitialAd,MediationInterstitialAdCallback> curCallBack;
    /**
     * Filled by onSuccess and used by showAd's full-screen callbacks; disposeAd sets it back to
     * null.
     */
    private MediationInterstitialAdCallback mediationInterstitialAdCallback;

    /**
     * Uses the adUnitId and curContext that loadInterstitialAd assigns just before calling it. The
     * result goes to whatever curCallBack holds when the SDK calls back, not to the one present
     * when the load started.
     */
    private void LoadInterstitialAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(curContext, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        curInterstitialAd = interstitialAd;
                        // The returned callback is what showAd later uses to report open, close
                        // and show-failure events.
                        mediationInterstitialAdCallback = curCallBack.onSuccess(LDAdmobCustomEventInterstitial_Admob6.this);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Keeps a failed attempt from being mistaken for a held ad on the next
                        // request.
                        curInterstitialAd = null;
                        curCallBack.onFailure(loadAdError);
                    }
                });
    }

    /**
     * After this, loadInterstitialAd sees no held ad and loads again; the ad unit id and context
     * stay as they were.
     */
    private void disposeAd(){
        mediationInterstitialAdCallback = null;
        curInterstitialAd = null;
        curCallBack = null;
    }

    @Override
    public void initialize(@NonNull Context context,
                           @NonNull InitializationCompleteCallback initializationCompleteCallback,
                           @NonNull List<MediationConfiguration> mediationConfigurations) {
        Log.i("BSVP InterstitialCE","InterstitialCE init0");
        // A non-Activity context fails initialization before any configuration is examined.
        if (!(context instanceof Activity)) {
            initializationCompleteCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize");
            return;
        }

        // Used only for the emptiness check; a configuration without the key still adds a null
        // entry.
        List<String> adUnitIds = new ArrayList<>();
        for (MediationConfiguration configuration : mediationConfigurations) {
            Log.i("BSVP InterstitialCE","mediationConfigurations data"+configuration.getServerParameters().getString("parameter"));
            // For example, a list holding one banner and one interstitial configuration yields a
            // single entry.
            if(configuration.getFormat() != AdFormat.INTERSTITIAL){
                continue;
            }
            adUnitIds.add(configuration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY));
        }

        if (adUnitIds.isEmpty()) {
            initializationCompleteCallback.onInitializationFailed(
                    "Sample SDK requires an Activity context to initialize");
            return;
        }

        // Reached only with an Activity context and at least one interstitial configuration.
        initializationCompleteCallback.onInitializationSucceeded();
        Log.i("BSVP InterstitialCE","InterstitialCE init1");
    }

    @Override
    public void loadInterstitialAd(@NonNull MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration,
                                   @NonNull MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback) {
        // Assigned before the id is checked, so even an invalid request replaces the callback that
        // an in-flight load will notify.
        curCallBack = mediationAdLoadCallback;
        String adServerParameter = mediationInterstitialAdConfiguration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY);
        Log.i("BSVP InterstitialCE","loadAd InterstitialCE: " + adServerParameter);
        // A missing or empty value, or one without the "ca-app-pub" prefix text, reports a failure
        // without starting a load.
        if(adServerParameter == null || adServerParameter.isEmpty() || !adServerParameter.contains("ca-app-pub")){
            mediationAdLoadCallback.onFailure(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "Invalid ad unit id: " + adServerParameter, "belvirex.pop.bubblegames.customads"));
            return;
        }
        adUnitId = adServerParameter;

        // Refreshed on each accepted request, so a new load uses the latest request's context.
        curContext = mediationInterstitialAdConfiguration.getContext();

        // An ad that is still held is not reloaded but reported to the new request. It remains held
        // until it is shown and then dismissed or fails to show.
        if(curInterstitialAd == null){
            Log.i("BSVP InterstitialCE","loadAd InterstitialCE is null and load a new InterstitialCE.");
            LoadInterstitialAd();
        }else{
            Log.i("BSVP InterstitialCE","loadAd InterstitialCE is not null:" + curInterstitialAd);
            // The held ad is reported to this request, and the event callback is replaced with the
            // one it returns.
            mediationInterstitialAdCallback = curCallBack.onSuccess(this);
        }
    }

    @Override
    public void showAd(Context context) {
        // No event is sent in this case; the call only logs and returns.
        if (curInterstitialAd == null) {
            Log.e("BSVP InterstitialCE",
                    "Tried to show interstitial ad before it was ready. "
                            + "This should in theory never happen. If it does, please contact the plugin owners.");
            return;
        }

        Log.d("BSVP InterstitialCE","ad unit id "+ curInterstitialAd.getAdUnitId());
        // A new callback is attached on each show, mapping the SDK's full-screen events onto the
        // mediation event callback.
        curInterstitialAd.setFullScreenContentCallback(
                new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        mediationInterstitialAdCallback.onAdOpened();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        // Forwarded before disposeAd, which nulls the callback this line reads.
                        mediationInterstitialAdCallback.onAdFailedToShow(adError);
                        disposeAd();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        mediationInterstitialAdCallback.onAdClosed();
                        disposeAd();
                    }
                });

        // A non-Activity Context makes this cast throw ClassCastException.
        curInterstitialAd.show((Activity)context);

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
