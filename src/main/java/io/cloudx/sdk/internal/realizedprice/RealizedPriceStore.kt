package io.cloudx.sdk.internal.realizedprice

/**
 * Last realized CPM per ad unit id, read by the arbiter and the bid request signals.
 */
internal interface RealizedPriceStore {
    /**
     * Keyed by ad unit id. store replaces that unit's last value.
     */
    fun entries(): Map<String, RealizedPrice>

    fun get(adUnitId: String): RealizedPrice?

    fun store(adUnitId: String, cpm: Double, precision: String?)
}
