// Stand-in for the AdMob mediator plug-in (published beside the library, not part of it): hands the
// library's mediated loads on to the AdMob SDK stand-in in stubs/com/google/android/gms/ads.
package io.cloudx.mediator.admob

import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.ResponseInfo
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.toCloudXError

/** The AdMob ad unit id the ad server's `adUnitData` names, or null when absent. */
internal fun Bundle.admobAdUnitId(): String? = getString("adUnitId")?.takeIf { it.isNotBlank() }

/** An AdMob request carrying the user's privacy choices as AdMob network extras. */
internal fun admobRequest(): AdRequest {
    val extras = Bundle()
    if (PrivacyHandler.hasUserConsent == false) extras.putString("npa", "1")
    if (PrivacyHandler.isDoNotSell == true) extras.putInt("rdp", 1)
    val builder = AdRequest.Builder()
    if (!extras.isEmpty) builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
    return builder.build()
}

/** What the library learns about an AdMob ad; revenue is unknown until a paid event. */
internal fun admobAdInfo(format: CloudXAdFormat, adUnitId: String, responseInfo: ResponseInfo?): CloudXMediatorAdInfo {
    val source = responseInfo?.loadedAdapterResponseInfo
    return CloudXMediatorAdInfo(
        adFormat = format,
        mediatorAdUnitId = adUnitId,
        networkName = source?.adSourceName ?: "AdMob",
        networkPlacement = source?.adSourceInstanceId,
        placement = null,
        revenue = 0.0,
        revenuePrecision = "undefined",
        creativeId = null,
    )
}

/** Extras of a load: the AdMob response id as the mediation auction id. */
internal fun admobLoadExtras(responseInfo: ResponseInfo?): Bundle = Bundle().apply {
    responseInfo?.responseId?.let { putString("mediationAuctionId", it) }
}

/** A paid event as the Google paid-event bundle the library's revenue feed reads. */
internal fun AdValue.toPaidEventExtras(): Bundle = Bundle().apply {
    putLong("valueMicros", valueMicros)
    putString("currencyCode", currencyCode)
    putInt("precisionType", precisionType)
}

/** An AdMob load or show error as a mediator error. */
internal fun AdError.toMediatorError(): CloudXError = when (code) {
    AdRequest.ERROR_CODE_NO_FILL -> CloudXErrorCode.MEDIATOR_NO_FILL
    AdRequest.ERROR_CODE_INVALID_REQUEST -> CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION
    else -> CloudXErrorCode.MEDIATOR_INTERNAL_ERROR
}.toCloudXError("AdMob error $code: $message")

internal fun missingAdUnitError(): CloudXError =
    CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION.toCloudXError("AdMob adUnitData has no adUnitId")
