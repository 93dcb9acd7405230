/*
 * Carries one impression's values exactly as the constructor receives them, and the getters return
 * them unchanged with no parsing or checks, so any of them, revenue included, may be null.
 */
package com.unity3d.mediation.impression;

/**
 * Stand-in for the LevelPlay (ironSource) SDK's per-impression revenue data (the SDK is not
 * served): the fields the CloudX ILRD provider reads, as given by whoever builds it.
 */
public class LevelPlayImpressionData {
    private final String auctionId;
    private final String adFormat;
    private final String mediationAdUnitId;
    private final String country;
    private final String adNetwork;
    private final String instanceName;
    private final String instanceId;
    private final Double revenue;
    private final String precision;
    private final String creativeId;
    private final String segmentName;

    public LevelPlayImpressionData(String auctionId, String adFormat, String mediationAdUnitId,
                                   String country, String adNetwork, String instanceName,
                                   String instanceId, Double revenue, String precision,
                                   String creativeId, String segmentName) {
        this.auctionId = auctionId;
        this.adFormat = adFormat;
        this.mediationAdUnitId = mediationAdUnitId;
        this.country = country;
        this.adNetwork = adNetwork;
        this.instanceName = instanceName;
        this.instanceId = instanceId;
        this.revenue = revenue;
        this.precision = precision;
        this.creativeId = creativeId;
        this.segmentName = segmentName;
    }

    public String getAuctionId() { return auctionId; }
    public String getAdFormat() { return adFormat; }
    public String getMediationAdUnitId() { return mediationAdUnitId; }
    public String getCountry() { return country; }
    public String getAdNetwork() { return adNetwork; }
    public String getInstanceName() { return instanceName; }
    public String getInstanceId() { return instanceId; }
    public Double getRevenue() { return revenue; }
    public String getPrecision() { return precision; }
    public String getCreativeId() { return creativeId; }
    public String getSegmentName() { return segmentName; }
}
