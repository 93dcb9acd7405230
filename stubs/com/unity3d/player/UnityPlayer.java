package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class (the engine is the host and is not served):
 * only the {@code currentActivity} that the engine keeps pointing at the game's Activity and
 * that the CloudX Unity bridge reads. A run sets it as the engine would.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
