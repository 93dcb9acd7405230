package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.TokenStrategy

/**
 * Resolves per-network bidder parameters from the current config. When a bidder is missing from
 * the config map, the accessors fall back to defaults (extras timeout 1_000 ms, token max age
 * 300_000 ms, token strategy [TokenStrategy.AFTER_INIT]).
 */
internal class BidderConfigReader(private val store: ConfigStore) {

    /**
     * Reads store.current on each call, so every accessor reflects the latest config instead of a
     * snapshot.
     */
    private fun bidder(network: AdNetwork): Config.Bidder? = store.current.config.bidders[network]

    fun isConfigured(network: AdNetwork): Boolean = bidder(network) != null

    /**
     * A bidder that is present but has a null strategy also falls back to AFTER_INIT, not only an
     * absent bidder.
     */
    fun tokenStrategy(network: AdNetwork): TokenStrategy = bidder(network)?.tokenStrategy ?: TokenStrategy.AFTER_INIT

    fun extrasTimeoutMs(network: AdNetwork): Long = bidder(network)?.bidRequestExtrasTimeoutMs ?: 1_000L

    fun tokenMaxAgeMs(network: AdNetwork): Long = bidder(network)?.tokenMaxAgeMs ?: 300_000L
}
