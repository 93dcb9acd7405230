package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.adapter.CloudXAdViewSize

/**
 * Throws an exception if the AdType is not an AdView.
 */
internal fun AdType.size(): CloudXAdViewSize {
    // The smart cast from this check lets the return read size without a cast; any other AdType
    // raises IllegalStateException.
    check(this is AdType.AdView) {
        "size() called on non-AdView AdType: $this"
    }
    return this.size
}

/**
 * Converts a [CloudXAdFormat] to the corresponding [AdType].
 * Returns null when no [AdType] matches the format's name.
 */
internal fun CloudXAdFormat.toAdTypeOrNull(): AdType? = when (name) {
    // Matching goes by enum name, not identity, so a format whose name matches none of these
    // yields null instead of failing.
    CloudXAdFormat.BANNER.name -> AdType.AdView.Banner
    CloudXAdFormat.MREC.name -> AdType.AdView.MREC
    CloudXAdFormat.INTERSTITIAL.name -> AdType.Interstitial
    CloudXAdFormat.REWARDED.name -> AdType.Rewarded
    CloudXAdFormat.NATIVE.name -> AdType.Native
    CloudXAdFormat.APP_OPEN.name -> AdType.AppOpen
    else -> null
}

internal fun AdType.toCloudXAdFormat(): CloudXAdFormat {
    return when (this) {
        AdType.AdView.Banner -> CloudXAdFormat.BANNER
        AdType.AdView.MREC -> CloudXAdFormat.MREC
        AdType.Interstitial -> CloudXAdFormat.INTERSTITIAL
        AdType.Rewarded -> CloudXAdFormat.REWARDED
        AdType.Native -> CloudXAdFormat.NATIVE
        AdType.AppOpen -> CloudXAdFormat.APP_OPEN
    }
}

/**
 * These lowercase strings are fixed per type; renaming one changes the value produced for that ad
 * type.
 */
internal fun AdType.toV2Format(): String = when (this) {
    AdType.AdView.Banner -> "banner"
    AdType.AdView.MREC -> "mrec"
    AdType.Interstitial -> "interstitial"
    AdType.AppOpen -> "app_open"
    AdType.Rewarded -> "rewarded"
    AdType.Native -> "native"
}
