package io.cloudx.sdk.internal.ads

// Carrier for floor pricing context. floorRevenuePerImpressionUsd defaults to null.
internal data class AdWrapperLoadParams(
    val floorRevenuePerImpressionUsd: Double? = null,
)
