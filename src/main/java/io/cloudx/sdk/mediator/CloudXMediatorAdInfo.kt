package io.cloudx.sdk.mediator

import io.cloudx.sdk.CloudXAdFormat

/**
 * What a mediator reports about the ad it loaded or shows: which network served it, where, and
 * what it earned. [mediatorAdUnitId] is the ad unit id in the mediator's own terms.
 */
data class CloudXMediatorAdInfo(
    val adFormat: CloudXAdFormat,
    val mediatorAdUnitId: String,
    val networkName: String,
    val networkPlacement: String?,
    val placement: String?,
    val revenue: Double,
    val revenuePrecision: String,
    val creativeId: String?,
)
