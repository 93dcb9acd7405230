package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat

/**
 * The [CloudXAd] reported with an error for an ad that never loaded: no network, zero revenue.
 */
internal fun UnloadedErrorCloudXAd(
    adFormat: CloudXAdFormat,
    adUnitId: String,
    placement: String?,
    mediatorName: String = CLOUDX_MEDIATOR_NAME,
): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = "",
    networkPlacement = null,
    revenue = 0.0,
    mediatorName = mediatorName,
)
