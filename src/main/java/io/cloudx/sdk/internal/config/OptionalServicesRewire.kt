package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.initialization.OptionalServices

/**
 * [ConfigRewire] that passes the previous and current config of every applied snapshot
 * to [OptionalServices.reconcile].
 */
internal class OptionalServicesRewire(
    private val services: OptionalServices
) : ConfigRewire {

    /**
     * Runs for every applied snapshot, including ones whose config did not change.
     */
    override suspend fun onApplied(previous: ConfigSnapshot, current: ConfigSnapshot) {
        services.reconcile(previous.config, current.config)
    }
}
