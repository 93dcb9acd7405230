package com.unity3d.mediation.impression;

/**
 * Stand-in for the LevelPlay (ironSource) SDK's impression-data listener (the SDK is not served).
 */
public interface LevelPlayImpressionDataListener {
    void onImpressionSuccess(LevelPlayImpressionData impressionData);
}
