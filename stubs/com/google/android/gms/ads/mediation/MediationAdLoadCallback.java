// Stand-in for the Google Mobile Ads (AdMob) SDK: plain behaviour so the project's code runs; not the real SDK.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

/**
 * The host's side of an adapter's load: onSuccess hands the host the loaded ad and returns the
 * callback that the ad's later events go to.
 */
public interface MediationAdLoadCallback<MediationAdT, MediationAdCallbackT> {
    MediationAdCallbackT onSuccess(MediationAdT mediationAd);

    void onFailure(AdError adError);
}
