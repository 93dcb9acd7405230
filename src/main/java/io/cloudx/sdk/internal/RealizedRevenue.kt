package io.cloudx.sdk.internal

import android.os.Bundle
import io.cloudx.sdk.CloudXAd

/**
 * The revenue an adapter reported for an impression (its extraInfo `valueMicros`, in currency units;
 * a non-USD `currencyCode` is taken unconverted) and, when it said so, the precision.
 */
internal data class RealizedRevenue(val revenueUsd: Double, val precision: String?)

/** The realized revenue in this impression extraInfo; null without `valueMicros`. */
internal fun Bundle?.toRealizedRevenue(): RealizedRevenue? {
    /**
     * A null bundle or a missing valueMicros gives null, so the ad keeps its own revenue.
     */
    if (this == null || !containsKey("valueMicros")) return null
    /**
     * Micros to currency units: a valueMicros of 1_250_000 gives 1.25.
     */
    return RealizedRevenue(getLong("valueMicros") / 1_000_000.0, toPrecisionToken())
}

/** This ad with its revenue (and precision, when known) replaced by [revenue]; unchanged for null. */
internal fun CloudXAd.withRealizedRevenue(revenue: RealizedRevenue?): CloudXAd {
    if (revenue == null) return this
    // Builds a new ad. Revenue is always replaced, and the ad's own precision is kept when the
    // bundle gives none.
    return CloudXAdDto(
        adFormat = adFormat,
        adUnitId = adUnitId,
        placement = placement,
        networkName = networkName,
        networkPlacement = networkPlacement,
        revenue = revenue.revenueUsd,
        revenuePrecision = revenue.precision ?: revenuePrecision,
        mediatorName = mediatorName,
        mediatorAdUnitId = mediatorAdUnitId,
        nativeAd = nativeAd,
        adValues = adValues,
        creativeId = creativeId,
        adSize = adSize,
    )
}
