// Stand-in for the Google Mobile Ads (AdMob) SDK's AdMob network adapter; not the real SDK.
package com.google.ads.mediation.admob;

/**
 * The AdMob network's own adapter. Callers use the class as the key of its network extras
 * (AdRequest.Builder.addNetworkExtrasBundle); the stand-in names it as the adapter that filled each
 * response.
 */
public final class AdMobAdapter {
}
