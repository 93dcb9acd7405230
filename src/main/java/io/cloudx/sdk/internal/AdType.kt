/*
 * Models the ad formats as a sealed hierarchy whose view-based formats carry a size, and converts
 * them to and from the public CloudXAdFormat and to a plain format string. The public-to-internal
 * direction matches on the format's name and can return null. The internal-to-public and string
 * directions are exhaustive whens that cover each of the six types.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.CloudXAdFormat

internal sealed class AdType(val name: String) {
    /**
     * Only these two types carry a CloudXAdViewSize; size() below relies on this split.
     */
    sealed class AdView(val size: CloudXAdViewSize, name: String) : AdType(name) {
        data object Banner : AdView(CloudXAdViewSize.standard, name = "banner")
        data object MREC : AdView(CloudXAdViewSize.MREC, name = "mrec")
    }

    data object Interstitial : AdType(name = "interstitial")
    data object Rewarded : AdType(name = "rewarded")
    data object Native : AdType(name = "native")
    data object AppOpen : AdType(name = "app_open")
}

/**
 * Throws an exception if the AdType is not an AdView.
 */
internal fun AdType.size(): CloudXAdViewSize {
    // check throws IllegalStateException with this message, for example for Interstitial, so
    // callers must test for AdView first or catch it.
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
    // Comparison is by name, so a format matches whenever its name equals one of these six.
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
 * Each string equals that type's name field, so a change to one name must be repeated here.
 */
internal fun AdType.toV2Format(): String = when (this) {
    AdType.AdView.Banner -> "banner"
    AdType.AdView.MREC -> "mrec"
    AdType.Interstitial -> "interstitial"
    AdType.AppOpen -> "app_open"
    AdType.Rewarded -> "rewarded"
    AdType.Native -> "native"
}
