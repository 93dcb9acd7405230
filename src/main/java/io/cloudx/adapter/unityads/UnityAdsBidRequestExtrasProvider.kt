/*
 * Converts a CloudX ad format to a Unity Ads format by matching names; BANNER and MREC both become
 * BANNER, anything unknown becomes UNSPECIFIED.
 */
package io.cloudx.adapter.unityads

import com.unity3d.ads.AdFormat

import io.cloudx.sdk.CloudXAdFormat

/**
 * Converts [CloudXAdFormat] to the corresponding [AdFormat]
 */
internal fun CloudXAdFormat.toUnityAdFormat(): AdFormat = when (name) {
    CloudXAdFormat.BANNER.name, CloudXAdFormat.MREC.name -> AdFormat.BANNER
    CloudXAdFormat.INTERSTITIAL.name -> AdFormat.INTERSTITIAL
    CloudXAdFormat.REWARDED.name -> AdFormat.REWARDED
    else -> AdFormat.UNSPECIFIED
}
