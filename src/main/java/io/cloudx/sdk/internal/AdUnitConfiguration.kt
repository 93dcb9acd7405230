package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdUnitConfiguration

/**
 * Internal implementation of [CloudXAdUnitConfiguration] for SDK-local ad units.
 *
 * @property isOrchestratorEnabled Whether this ad unit is routed through the orchestrator.
 */
internal data class AdUnitConfiguration(
    override val isOrchestratorEnabled: Boolean,
) : CloudXAdUnitConfiguration
