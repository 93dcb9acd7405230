package io.cloudx.sdk.internal.initialization

/**
 * Outcome of the bidder-init gate: whether the bidder's init was waited on or not.
 */
enum class BidderInitGate { WAITED, NOT_WAITED }
