package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * Resolves and registers [CloudXAdRevenueListener] implementations from compiled-in connectors
 * (MMPs like AppsFlyer/Adjust/Singular).
 *
 * Discovered listeners are added to [AdRevenueDispatcher]'s global registry, so any number of
 * them can be present at once. The fan-out happens at callback time via
 * [AdRevenueDispatcher.dispatch].
 *
 * Registering the same listener instance again is ignored by [AdRevenueDispatcher].
 */
internal object AdRevenueConnectorResolver {

    private val logger = CXLogger.forComponent("AdRevenueConnectorResolver")

    /**
     * Fully-qualified class names of known ad-revenue connectors. Each candidate is loaded
     * independently — multiple ones may resolve simultaneously and all will be registered.
     */
    val DEFAULT_CANDIDATES = listOf(
        "io.cloudx.connector.appsflyer.Connector",
        "io.cloudx.connector.adjust.Connector",
        "io.cloudx.connector.singular.Connector",
    )

    /**
     * Walks [candidates] in order and registers every successfully-loaded listener with
     * [AdRevenueDispatcher]. Candidates that fail to load through [AdapterObjectLoader] or are
     * not revenue listeners are skipped.
     */
    fun resolveAndRegister(
        candidates: List<String> = DEFAULT_CANDIDATES,
        tracker: MetricsTelemetryTracker? = null,
    ) {
        // Unlike the ad-quality resolver, every candidate is tried; a failed load only skips that
        // entry.
        for (className in candidates) {
            val instance = AdapterObjectLoader.load(
                className = className,
                logger = logger,
                tracker = tracker,
            ) ?: continue

            // The dispatcher ignores an instance that is already registered, so running this twice
            // does not duplicate listeners.
            if (instance is CloudXAdRevenueListener) {
                AdRevenueDispatcher.register(instance)
                logger.i("Discovered ad-revenue connector: $className")
            }
        }
    }
}
