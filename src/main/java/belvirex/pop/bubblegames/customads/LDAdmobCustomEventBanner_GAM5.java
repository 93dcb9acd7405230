/*
 * Adapts an Ad Manager banner view to the Google Mobile Ads mediation interfaces. During
 * initialize it checks for an Activity context and for at least one banner configuration. Each
 * loadBannerAd stores the request's callback, context and id, builds the view once, and loads it.
 * An attached listener then reports the result through the stored callback. The class also
 * implements MediationBannerAd and passes itself on success, so getView serves the view until
 * onDestroy destroys it.
 */
package belvirex.pop.bubblegames.customads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;

import java.util.ArrayList;
import java.util.List;

public class LDAdmobCustomEventBanner_GAM5
    extends Adapter
        implements MediationBannerAd {
    /**
     * Key used to look up the ad unit id in the server-parameter bundle.
     */
    private static final String SAMPLE_AD_UNIT_KEY = "parameter";

    /**
     * Holds the id from the last request that passed validation; it is copied into the view only
     * at creation.
     */
    private String adUnitId;
    /**
     * Lazily created by the first valid load, shared by later loads, and nulled by onDestroy.
     */
    private AdManagerAdView bannerView;
    private Context curContext;
    /**
     * Replaced by each load request; the listener uses whatever value is here when the load
     * completes.
     */
    private MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> curCallBack;

    /**
     * Each load gets its own listener, which bridges view events to the mediation callback.
     */
    private AdListener GetAdListener() {
        AdListener adListener =
                new AdListener() {
                    @Override
                    public void onAdClosed() {
                        Log.e("BSVP BannerCE","onAdClosed");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.e("BSVP BannerCE fail", adError.getMessage());
                        // Passes the view's LoadAdError, an AdError subtype, straight to the SDK.
                        curCallBack.onFailure(adError);
                    }

                    @Override
                    public void onAdLoaded() {
                        Log.i("BSVP BannerCE", "BannerCE load success");
                        // Hands this adapter over as the ad; the SDK then reaches the view through
                        // getView.
                        curCallBack.onSuccess(LDAdmobCustomEventBanner_GAM5.this);
                    }
                };
        return adListener;
    }

    /**
     * Builds an anchored adaptive banner size that spans the display width, which requires
     * curContext to be set.
     */
    private AdSize getAdSize() {
        Display display = ((WindowManager) curContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int widthPixels = outMetrics.widthPixels;

        float density = outMetrics.density;

        // Pixels over density, truncated toward zero; for example, 1440 px at density 3.5 gives
        // 411.4, cast to 411.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(curContext, adWidth);
    }
    @NonNull
    @Override
    public VersionInfo getSDKVersionInfo() {
        return null;
    }

    @NonNull
    @Override
    public VersionInfo getVersionInfo() {
        return null;
    }

    @NonNull
    @Override
    public View getView() {
        // Null if no load has built the view yet, or after onDestroy.
        return bannerView;
    }

    @Override
    public void initialize(@NonNull Context context, @NonNull InitializationCompleteCallback initializationCompleteCallback, @NonNull List<MediationConfiguration> list) {
        Log.i("BSVP BannerCE", "BannerCE init0");
        // Only an Activity context is accepted; anything else fails before any configuration is
        // read.
        if (!(context instanceof Activity)) {
            String message = "Sample SDK requires an Activity context to initialize";
            initializationCompleteCallback.onInitializationFailed(message);
            return;
        }
        // Builds a list of ids from the banner-format configurations only.
        List<String> configurations = new ArrayList<>();
        for (MediationConfiguration configuration : list) {
            if(configuration.getFormat() == AdFormat.BANNER) {
                // If reading an entry throws, the error is logged and the entry is dropped.
                try {
                    Bundle serverParameters = configuration.getServerParameters();
                    String adUnitId = serverParameters.getString(SAMPLE_AD_UNIT_KEY);
                    // An absent key returns null, yet the null is added and counts toward success.
                    configurations.add(adUnitId);
                }catch (Exception e){
                    Log.i("LDAdmobCustomEventBanner_GAM", "configuration Error:" + e.getMessage());
                }
            }
        }
        // An empty list fails initialization; any entry at all lets it succeed.
        if(configurations.isEmpty()){
            String message = "Sample SDK requires an Activity context to initialize";
            initializationCompleteCallback.onInitializationFailed(message);
            return;
        } else {
            // Initialization is complete
            initializationCompleteCallback.onInitializationSucceeded();
            Log.i("BSVP BannerCE", "BannerCE init1");
        }
    }

    @Override
    public void loadBannerAd(@NonNull MediationBannerAdConfiguration mediationBannerAdConfiguration, @NonNull MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback) {
        // Assigned before validation, so a failed request still overwrites the prior callback.
        curCallBack = mediationAdLoadCallback;
        Bundle serverParameters = mediationBannerAdConfiguration.getServerParameters();
        String adUnitId = serverParameters.getString(SAMPLE_AD_UNIT_KEY);
        Log.i("BSVP BannerCE", "loadAd BannerCE id: " + adUnitId);

        // A missing or empty id fails the load through the callback.
        if(adUnitId == null || adUnitId.isEmpty()){
            mediationAdLoadCallback.onFailure(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "Invalid ad unit id: " + adUnitId, "belvirex.pop.bubblegames.customads"));
            return;
        }
        this.adUnitId = adUnitId;
        // Assigned ahead of view creation because getAdSize depends on it.
        curContext = mediationBannerAdConfiguration.getContext();

        // The id and size are fixed when the view is built; reuse ignores the id in later
        // requests.
        if(bannerView == null) {
            Log.i("BSVP BannerCE", "loadAd BannerCE is null and load a new BannerCE.");
            bannerView = new AdManagerAdView(curContext);
            bannerView.setAdUnitId(this.adUnitId);
            bannerView.setAdSize(getAdSize());
        }else{
            Log.i("BSVP BannerCE", "loadAd BannerCE is not null:" + bannerView);
        }
        // Clears leftover child views before reloading the reused view.
        bannerView.removeAllViews();
        bannerView.setAdListener(GetAdListener());
        // Asynchronous; completion is delivered through the listener.
        bannerView.loadAd(new AdManagerAdRequest.Builder().build());
    }

    /**
     * Releases the view and clears the shared fields, so the next load starts with a new view.
     */
    public void onDestroy() {
        curCallBack = null;
        curContext = null;
        if(bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
    }
}
