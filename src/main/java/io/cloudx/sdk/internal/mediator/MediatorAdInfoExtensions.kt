package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.CloudXAdDto
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo

/**
 * Converts a [CloudXMediatorAdInfo] into the public [CloudXAd] shape.
 *
 * Blank `mediatorAdUnitId`/`creativeId` degrade to null.
 */
internal fun CloudXMediatorAdInfo.toCloudXAd(
    cloudXAdUnitId: String,
    mediatorName: String,
): CloudXAd =
    CloudXAdDto(
        adFormat = adFormat,
        adUnitId = cloudXAdUnitId,
        placement = placement,
        networkName = networkName,
        networkPlacement = networkPlacement,
        revenue = revenue,
        revenuePrecision = revenuePrecision,
        mediatorName = mediatorName,
        mediatorAdUnitId = mediatorAdUnitId.ifBlank { null },
        creativeId = creativeId?.takeIf { it.isNotBlank() },
    )

/**
 * Converts a [CloudXMediatorAdInfo] into the SDK's internal lifecycle DTO.
 * Blank `networkName`/`creativeId` degrade to null.
 */
internal fun CloudXMediatorAdInfo.toLifecycleData(
    placement: String?,
    customData: String?,
): MediatorAdLifecycleData = MediatorAdLifecycleData(
    placement = placement,
    customData = customData,
    networkName = networkName.ifBlank { null },
    creativeId = creativeId?.takeIf { it.isNotBlank() },
    revenueUsd = revenue,
    revenuePrecision = revenuePrecision,
)
