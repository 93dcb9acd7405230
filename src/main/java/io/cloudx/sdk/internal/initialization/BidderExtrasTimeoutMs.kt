/*
 * Turns the config reader's per-network extras timeout lookup into a function value.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork

internal class BidderExtrasTimeoutMs(private val reader: BidderConfigReader) : (AdNetwork) -> Long {
    override fun invoke(network: AdNetwork): Long = reader.extrasTimeoutMs(network)
}
