/*
 * Turns the config reader's per-network token strategy lookup into a function, passing a null
 * result through unchanged.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.TokenStrategy

internal class BidderTokenStrategy(private val reader: BidderConfigReader) : (AdNetwork) -> TokenStrategy? {
    override fun invoke(network: AdNetwork): TokenStrategy? = reader.tokenStrategy(network)
}
