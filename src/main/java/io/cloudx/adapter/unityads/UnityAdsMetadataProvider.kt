package io.cloudx.adapter.unityads

/**
 * Adapter version for the UnityAds mediation SDK.
 */
internal const val AdapterVersion = "4.21.0.2"

/**
 * Unity Ads SDK version.
 */
internal const val UnityAdsSdkVersion = "4.21.0"
