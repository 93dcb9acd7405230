package io.cloudx.sdk.internal.realizedprice

/**
 * A realized CPM for an ad unit, plus the precision token of the event that produced it
 * (`"undefined"` when none was reported).
 */
internal data class RealizedPrice(
    val cpm: Double,
    val precision: String,
)
