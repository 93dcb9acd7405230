/*
 * Builds the public SDK configuration view from the internal Config, with one entry per ad unit.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdUnitConfiguration
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.config.Config
import java.util.Collections

internal class CXSdkConfiguration(
    config: Config
) : CloudXSdkConfiguration {

    /**
     * Keys come from config.adUnits, and each value records only whether that unit has a non-null
     * loadPlan. The map rejects writes.
     */
    override val adUnitConfigurations: Map<String, CloudXAdUnitConfiguration> =
        Collections.unmodifiableMap(
            config.adUnits.mapValues { (_, adUnit) ->
                AdUnitConfiguration(adUnit.loadPlan != null)
            }
        )
}
