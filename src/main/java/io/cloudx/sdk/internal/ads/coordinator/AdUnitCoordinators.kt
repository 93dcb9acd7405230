package io.cloudx.sdk.internal.ads.coordinator

import java.util.concurrent.ConcurrentHashMap

/** One [AdUnitCoordinator] per ad unit id, for the life of the SDK. */
internal object AdUnitCoordinators {
    private val coordinators = ConcurrentHashMap<String, AdUnitCoordinator>()

    /**
     * All callers share one coordinator per id.
     */
    fun forAdUnit(adUnitId: String): AdUnitCoordinator =
        coordinators.getOrPut(adUnitId) { AdUnitCoordinator(adUnitId) }

    fun all(): Collection<AdUnitCoordinator> = coordinators.values

    /** Flushes every parked fill and drops the coordinators. */
    fun clearAll() {
        // Flushes before clearing, while every coordinator is still reachable.
        coordinators.values.forEach { it.flushUncommitted(AdUnitCoordinator.REASON_DEINIT) }
        coordinators.clear()
    }
}
