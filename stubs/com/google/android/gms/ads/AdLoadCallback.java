// Stand-in for the Google Mobile Ads (AdMob) SDK: plain behaviour so the project's code runs; not the real SDK.
package com.google.android.gms.ads;

/** The answer to a full-screen ad's load. */
public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {}

    public void onAdFailedToLoad(LoadAdError loadAdError) {}
}
