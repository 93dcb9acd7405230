/*
 * Adapts the config service's persistApplied call into a function that takes a snapshot and
 * returns nothing.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.config.ConfigSnapshot

internal class ConfigPersistApplied(private val service: ConfigService) : (ConfigSnapshot) -> Unit {
    override fun invoke(snapshot: ConfigSnapshot) = service.persistApplied(snapshot)
}
