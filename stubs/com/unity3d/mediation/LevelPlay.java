package com.unity3d.mediation;

import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the LevelPlay (ironSource) SDK's entry class (the SDK is not served): keeps the
 * impression-data listeners (nothing here reports impressions).
 */
public final class LevelPlay {
    private static final List<LevelPlayImpressionDataListener> listeners = new CopyOnWriteArrayList<>();

    private LevelPlay() {
    }

    public static void addImpressionDataListener(LevelPlayImpressionDataListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeImpressionDataListener(LevelPlayImpressionDataListener listener) {
        listeners.remove(listener);
    }
}
