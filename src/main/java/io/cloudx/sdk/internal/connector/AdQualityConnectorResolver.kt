package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * Resolves and registers a [CloudXAdQualityGate] implementation from a compiled-in connector, if present.
 *
 * Connector classes are looked up by name through [AdapterObjectLoader], so the SDK can hook up
 * bundled integrations without a hard compile-time dependency.
 *
 * If no connector can be loaded, the gate stays unchanged. A gate that is already registered is
 * kept; the discovered connector is then skipped.
 */
internal object AdQualityConnectorResolver {

    private val logger = CXLogger.forComponent("AdQualityConnectorResolver")

    /**
     * Fully-qualified class names of known ad-quality connectors. Checked in order; first found wins.
     */
    val DEFAULT_CANDIDATES = listOf(
        "io.cloudx.connector.appharbr.Connector"
    )

    /**
     * Walks candidates in order; stops at the first one that loads as a CloudXAdQualityGate, so at
     * most one gate is ever registered from here. An empty list does nothing.
     */
    fun resolveAndRegister(
        candidates: List<String> = DEFAULT_CANDIDATES,
        tracker: MetricsTelemetryTracker? = null
    ) {
        for (className in candidates) {
            val instance = AdapterObjectLoader.load(
                className = className,
                logger = logger,
                tracker = tracker
            ) ?: continue

            // A class that loads but is not a gate is skipped and the search goes on to the next
            // candidate.
            if (instance !is CloudXAdQualityGate) {
                continue
            }
            if (AdQualityGateHolder.registerIfAbsent(instance)) {
                logger.i("Discovered ad-quality connector: $className")
            } else {
                logger.i("Skipping ad-quality connector $className; explicit gate already registered: ${AdQualityGateHolder.get()?.javaClass?.name}")
            }
            // Returns whether or not registration won, so a later candidate is never tried once a
            // gate class was found.
            return  // first ad-quality candidate wins
        }
    }
}
