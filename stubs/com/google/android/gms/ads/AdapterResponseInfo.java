// Stand-in for the Google Mobile Ads (AdMob) SDK: plain behaviour so the project's code runs; not the real SDK.
package com.google.android.gms.ads;

/** Which ad source (adapter) filled a response. */
public final class AdapterResponseInfo {
    private final String adapterClassName;
    private final String adSourceId;
    private final String adSourceName;
    private final String adSourceInstanceId;
    private final String adSourceInstanceName;

    public AdapterResponseInfo(String adapterClassName, String adSourceId, String adSourceName,
                               String adSourceInstanceId, String adSourceInstanceName) {
        this.adapterClassName = adapterClassName;
        this.adSourceId = adSourceId;
        this.adSourceName = adSourceName;
        this.adSourceInstanceId = adSourceInstanceId;
        this.adSourceInstanceName = adSourceInstanceName;
    }

    public String getAdapterClassName() { return adapterClassName; }

    public String getAdSourceId() { return adSourceId; }

    public String getAdSourceName() { return adSourceName; }

    public String getAdSourceInstanceId() { return adSourceInstanceId; }

    public String getAdSourceInstanceName() { return adSourceInstanceName; }
}
