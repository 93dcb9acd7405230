package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.toAdType

import java.util.concurrent.atomic.AtomicReference

// Refresh cadence and autoRefresh policy are read live; a unit whose ad type differs
// from the one it was created with is ignored and the last read settings are kept.
internal class AdViewLiveSettings(
    private val configStore: ConfigStore,
    created: Config.AdUnit.AdView,
) {
    private val createdType = created.toAdType()
    private val lastRead = AtomicReference(created)

    /**
     * The unit is looked up by the id last read; a missing unit, a non-AdView unit or a changed ad
     * type falls back to the last good settings.
     */
    private fun current(): Config.AdUnit.AdView {
        val candidate = configStore.current.config.adUnits[lastRead.get().id]
            ?.let { it as? Config.AdUnit.AdView }
            ?.takeIf { it.toAdType() == createdType }
        if (candidate != null) {
            lastRead.set(candidate)
            return candidate
        }
        return lastRead.get()
    }

    fun autoRefreshDisabled(): Boolean = current().autoRefreshDisabled
    /**
     * Whole seconds, rounded down: 1500 ms gives 1, and anything under 1000 ms gives 0.
     */
    fun refreshSeconds(): Int = current().refreshRateMillis / 1000
}
