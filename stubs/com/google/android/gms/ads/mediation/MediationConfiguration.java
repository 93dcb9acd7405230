// Stand-in for the Google Mobile Ads (AdMob) SDK: plain behaviour so the project's code runs; not the real SDK.
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

import com.google.android.gms.ads.AdFormat;

/** One ad unit's set-up for an adapter, as the host hands it to initialize: its format and server parameters. */
public class MediationConfiguration {
    private final AdFormat format;
    private final Bundle serverParameters;

    public MediationConfiguration(AdFormat format, Bundle serverParameters) {
        this.format = format;
        this.serverParameters = serverParameters;
    }

    public AdFormat getFormat() { return format; }

    public Bundle getServerParameters() { return serverParameters; }
}
