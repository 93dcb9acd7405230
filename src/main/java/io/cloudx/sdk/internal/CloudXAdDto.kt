package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdSize
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.defaultAdSize

/**
 * Immutable [CloudXAd] value.
 */
internal data class CloudXAdDto(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val placement: String?,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val revenuePrecision: String = "estimated",
    override val mediatorName: String = CLOUDX_MEDIATOR_NAME,
    override val mediatorAdUnitId: String? = adUnitId,
    override val nativeAd: CloudXNativeAd? = null,
    override val adValues: Map<String, String> = emptyMap(),
    override val creativeId: String? = null,
    override val adSize: CloudXAdSize = defaultAdSize(adFormat),
) : CloudXAd
