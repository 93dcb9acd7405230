/*
 * Holds one impression-level revenue event as reported by an ad platform, with every platform
 * field nullable and a flag marking whether the publisher reported it.
 */
package io.cloudx.sdk.internal.ilrd.model

import io.cloudx.sdk.internal.AdType

internal data class IlrdProviderEvent(
    val timestamp: Long,
    val platform: String,
    val revenue: Double?,
    val currencyCode: String?,
    val precision: String?,
    val countryCode: String?,
    val networkName: String?,
    val adUnitId: String?,
    val thirdPartyAdPlacementId: String?,
    val rawAdFormat: String?,
    val adFormat: AdType?,
    val creativeId: String?,
    val networkPlacement: String?,
    val userSegment: String?,
    val id: String?,
    val isPublisherReported: Boolean = false,
)
