@file:JvmName("DeclaredAdFormatsKt")

package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.initialization.AdapterMetadata

// Extras key holding the names of the ad formats an adapter declares support for.
private const val SUPPORTED_AD_FORMATS = "supportedAdFormats"

/**
 * The CloudX ad formats this adapter *declares* support for, parsed from its
 * capability-metadata extras. Names that don't map to a core [AdType] are
 * dropped. Empty when the metadata is absent.
 */
internal fun AdapterMetadata.declaredFormats(): Set<AdType> =
    extras.getStringArrayList(SUPPORTED_AD_FORMATS).orEmpty()
        .mapNotNull { it.toDeclaredAdTypeOrNull() }
        .toSet()

/**
 * Matches on enum names as strings; unknown names yield null and are dropped by declaredFormats.
 */
private fun String.toDeclaredAdTypeOrNull(): AdType? = when (this) {
    CloudXAdapterAdFormat.BANNER.name -> AdType.AdView.Banner
    CloudXAdapterAdFormat.MREC.name -> AdType.AdView.MREC
    CloudXAdapterAdFormat.INTERSTITIAL.name -> AdType.Interstitial
    CloudXAdapterAdFormat.REWARDED.name -> AdType.Rewarded
    CloudXAdapterAdFormat.APP_OPEN.name -> AdType.AppOpen
    // All native variants collapse to the single Native type, so the result set holds it at most
    // once.
    CloudXAdapterAdFormat.NATIVE.name,
    CloudXAdapterAdFormat.NATIVE_BANNER.name,
    CloudXAdapterAdFormat.NATIVE_MREC.name,
    CloudXAdapterAdFormat.NATIVE_REEL.name,
    -> AdType.Native
    else -> null
}
