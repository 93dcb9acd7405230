// Stand-in for the Google Mobile Ads (AdMob) SDK: plain behaviour so the project's code runs; not the real SDK.
package com.google.android.gms.ads;

/** The ad formats that a mediation configuration names. */
public enum AdFormat {
    BANNER, INTERSTITIAL, REWARDED, REWARDED_INTERSTITIAL, NATIVE, APP_OPEN_AD
}
