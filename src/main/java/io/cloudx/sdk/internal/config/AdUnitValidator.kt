/*
 * Looks up an ad unit by id in the config and checks that its kind matches the requested ad type.
 * It returns a success holding the unit, or a failure carrying an INVALID_AD_UNIT error. Each
 * validate function runs the same lookup through createAdUnitError, which returns null when the
 * unit exists and its type matches. The typed variants then cast the found unit to the subtype for
 * that fixed type.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.util.CXResult

/**
 * Maps each config ad-unit subtype to exactly one ad type, so a type mismatch is found by
 * comparing these values.
 */
internal fun Config.AdUnit.toAdType(): AdType? = when (this) {
    is Config.AdUnit.AdView.MREC -> AdType.AdView.MREC
    is Config.AdUnit.AdView.Banner -> AdType.AdView.Banner
    is Config.AdUnit.Interstitial -> AdType.Interstitial
    is Config.AdUnit.AppOpen -> AdType.AppOpen
    is Config.AdUnit.Rewarded -> AdType.Rewarded
    is Config.AdUnit.Native -> AdType.Native
}

private fun Config.createAdUnitError(
    adUnitId: String,
    foundAdUnit: Config.AdUnit?,
    expectedAdType: AdType,
): CloudXError? {
    return when {
        // For an unknown id, the message lists the ids of the units whose type equals the
        // requested one, joined by commas, e.g. [a, b], or [] when none match.
        foundAdUnit == null -> {
            val availableUnits = adUnits
                .filter { (_, adUnit) -> adUnit.toAdType() == expectedAdType }
                .keys
                .joinToString(", ")
            CloudXErrorCode.INVALID_AD_UNIT.toCloudXError(
                message = "Ad unit '$adUnitId' not found in SDK configuration. " +
                        "Available ${expectedAdType.name} ad units: [$availableUnits]."
            )
        }

        foundAdUnit.toAdType() != expectedAdType -> {
            val actualType = foundAdUnit.toAdType()
            // The names in this message come from the Java class of each ad type, with Unknown as
            // the fallback if no type is mapped.
            CloudXErrorCode.INVALID_AD_UNIT.toCloudXError(
                message = "Ad unit '$adUnitId' exists but has wrong ad type. " +
                        "Requested: ${expectedAdType::class.java.simpleName}, " +
                        "Actual: ${actualType?.javaClass?.simpleName ?: "Unknown"}."
            )
        }

        else -> null
    }
}

internal fun Config.validateAdUnit(adUnitId: String, expectedAdType: AdType): CXResult<Config.AdUnit> {
    val foundAdUnit = adUnits[adUnitId]
    val error = createAdUnitError(adUnitId, foundAdUnit, expectedAdType)
    return if (error != null) {
        CXResult.Failure(error)
    } else {
        // createAdUnitError returns null only when the unit was found, so requireNotNull cannot
        // fail here.
        CXResult.Success(requireNotNull(foundAdUnit))
    }
}

internal fun Config.validateAdViewAdUnit(adUnitId: String, expectedAdType: AdType): CXResult<Config.AdUnit.AdView> {
    val foundAdUnit = adUnits[adUnitId]
    val error = createAdUnitError(adUnitId, foundAdUnit, expectedAdType)
    return if (error != null) {
        CXResult.Failure(error)
    } else {
        CXResult.Success(foundAdUnit as Config.AdUnit.AdView)
    }
}

internal fun Config.validateAppOpenAdUnit(adUnitId: String): CXResult<Config.AdUnit.AppOpen> {
    val foundAdUnit = adUnits[adUnitId]
    val error = createAdUnitError(adUnitId, foundAdUnit, AdType.AppOpen)
    return if (error != null) {
        CXResult.Failure(error)
    } else {
        // No error means the unit maps to AdType.AppOpen, which only Config.AdUnit.AppOpen does,
        // so this cast holds.
        CXResult.Success(foundAdUnit as Config.AdUnit.AppOpen)
    }
}

internal fun Config.validateInterstitialAdUnit(adUnitId: String): CXResult<Config.AdUnit.Interstitial> {
    val foundAdUnit = adUnits[adUnitId]
    val error = createAdUnitError(adUnitId, foundAdUnit, AdType.Interstitial)
    return if (error != null) {
        CXResult.Failure(error)
    } else {
        CXResult.Success(foundAdUnit as Config.AdUnit.Interstitial)
    }
}

internal fun Config.validateNativeAdUnit(adUnitId: String): CXResult<Config.AdUnit.Native> {
    val foundAdUnit = adUnits[adUnitId]
    val error = createAdUnitError(adUnitId, foundAdUnit, AdType.Native)
    return if (error != null) {
        CXResult.Failure(error)
    } else {
        CXResult.Success(foundAdUnit as Config.AdUnit.Native)
    }
}

internal fun Config.validateRewardedAdUnit(adUnitId: String): CXResult<Config.AdUnit.Rewarded> {
    val foundAdUnit = adUnits[adUnitId]
    val error = createAdUnitError(adUnitId, foundAdUnit, AdType.Rewarded)
    return if (error != null) {
        CXResult.Failure(error)
    } else {
        CXResult.Success(foundAdUnit as Config.AdUnit.Rewarded)
    }
}
