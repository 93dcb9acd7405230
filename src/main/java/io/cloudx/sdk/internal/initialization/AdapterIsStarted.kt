/*
 * Exposes the registry's started check for a network as a plain predicate function.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork

internal class AdapterIsStarted(private val registry: AdapterReadinessRegistry) : (AdNetwork) -> Boolean {
    override fun invoke(network: AdNetwork): Boolean = registry.isStarted(network)
}
