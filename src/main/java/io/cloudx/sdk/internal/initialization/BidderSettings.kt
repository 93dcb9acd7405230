package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.BidderHotView
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.TokenStrategy
import io.cloudx.sdk.internal.config.hotView
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Precomputed bidder-config lookups, carried as a coroutine-context element and built from a
 * [Config] via [from].
 *
 * For a network without a bidder entry, the accessors return the same defaults as
 * [BidderConfigReader]: extras timeout 1_000 ms, token max age 300_000 ms, token strategy
 * [TokenStrategy.AFTER_INIT].
 */
internal class BidderSettings(private val bidders: Map<AdNetwork, BidderHotView>) :
    AbstractCoroutineContextElement(Key) {

    /** Bidder network → extras timeout in ms; 1_000 ms when the bidder is absent. */
    fun extrasTimeoutMs(network: AdNetwork): Long = bidders[network]?.bidRequestExtrasTimeoutMs ?: 1_000L

    /** Bidder network → configured presence; `true` iff a bidder entry exists in the config. */
    fun isConfigured(network: AdNetwork): Boolean = network in bidders

    /** Bidder network → freshness window in ms for the token read gate. */
    fun tokenMaxAgeMs(network: AdNetwork): Long = bidders[network]?.tokenMaxAgeMs ?: 300_000L

    /** Bidder network → resolved token strategy; absent bidder means [TokenStrategy.AFTER_INIT]. */
    fun tokenStrategy(network: AdNetwork): TokenStrategy = bidders[network]?.tokenStrategy ?: TokenStrategy.AFTER_INIT

    /** Equal when the bidder maps are equal. */
    override fun equals(other: Any?) = other is BidderSettings && other.bidders == bidders

    /**
     * Kept consistent with equals, so two settings built from equal configs hash the same.
     */
    override fun hashCode() = bidders.hashCode()

    /** Companion acting as the coroutine-context element key. */
    companion object Key : CoroutineContext.Key<BidderSettings> {
        // Captures the config at build time; later config updates need a new element in the
        // coroutine context.
        fun from(config: Config): BidderSettings {
            // Keys are kept unchanged, so isConfigured matches the config's bidder map exactly.
            val settings = config.bidders.mapValues { (_, bidder) -> bidder.hotView() }
            return BidderSettings(settings)
        }
    }
}
