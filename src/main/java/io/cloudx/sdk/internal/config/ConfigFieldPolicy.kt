package io.cloudx.sdk.internal.config

/**
 * Builds a [BidderHotView] snapshot of this bidder's settings.
 */
internal fun Config.Bidder.hotView(): BidderHotView = BidderHotView(
    softInitTimeoutMs = softInitTimeoutMs,
    bidRequestExtrasTimeoutMs = bidRequestExtrasTimeoutMs,
    tokenStrategy = tokenStrategy,
    tokenMaxAgeMs = tokenMaxAgeMs,
    connectorRevenueEnabled = connectorRevenueEnabled,
)
