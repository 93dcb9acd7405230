/*
 * Turns the config reader's per-network token max age lookup into a function value.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork

internal class BidderTokenMaxAgeMs(private val reader: BidderConfigReader) : (AdNetwork) -> Long {
    override fun invoke(network: AdNetwork): Long = reader.tokenMaxAgeMs(network)
}
