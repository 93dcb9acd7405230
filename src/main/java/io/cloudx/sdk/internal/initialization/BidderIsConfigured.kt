/*
 * Turns the config reader's per-network configured check into a predicate function.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork

internal class BidderIsConfigured(private val reader: BidderConfigReader) : (AdNetwork) -> Boolean {
    override fun invoke(network: AdNetwork): Boolean = reader.isConfigured(network)
}
