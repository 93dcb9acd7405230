/*
 * Pairs an AdNetwork with rawAdaptercode; equality compares both fields.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdNetwork

internal data class BidOwner(val adNetwork: AdNetwork, val rawAdaptercode: String)
