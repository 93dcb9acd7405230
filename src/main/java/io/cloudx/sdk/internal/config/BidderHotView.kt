package io.cloudx.sdk.internal.config

/**
 * The per-bidder subset of settings that can be hot-reloaded mid-session:
 * init timeouts, token strategy, token max age and the connector revenue flag.
 */
internal data class BidderHotView(
    val softInitTimeoutMs: Long,
    val bidRequestExtrasTimeoutMs: Long,
    val tokenStrategy: TokenStrategy,
    val tokenMaxAgeMs: Long,
    val connectorRevenueEnabled: Boolean,
)
