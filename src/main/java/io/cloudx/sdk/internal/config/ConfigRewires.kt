package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.AdNetwork

/**
 * Bidders whose `connectorRevenueEnabled` is false.
 */
internal fun Config.connectorDisabledBidders(): Set<AdNetwork> =
    bidders.filterValues { !it.connectorRevenueEnabled }.keys
