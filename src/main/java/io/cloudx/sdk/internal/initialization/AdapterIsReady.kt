/*
 * Exposes the registry's ready check for a network as a predicate function.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork

internal class AdapterIsReady(private val registry: AdapterReadinessRegistry) : (AdNetwork) -> Boolean {
    override fun invoke(network: AdNetwork): Boolean = registry.isReady(network)
}
