// Stand-in for the Google Mobile Ads (AdMob) SDK: plain behaviour so the project's code runs; not the real SDK.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

/** An Ad Manager request: an AdRequest with the same builder. */
public class AdManagerAdRequest extends AdRequest {
    private AdManagerAdRequest(Builder builder) { super(builder); }

    public static class Builder extends AdRequest.Builder {
        @Override
        public AdManagerAdRequest build() { return new AdManagerAdRequest(this); }
    }
}
