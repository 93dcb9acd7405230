package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toAdNetwork
import io.cloudx.sdk.internal.withTestModeRevenue
import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.formatCauseChain
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Fan-out for [CloudXAdRevenueListener] callbacks. Holds two buckets:
 *
 *   - [globalListeners]: listeners (e.g. connector SDKs) registered for every ad. Notification is
 *     filtered by [connectorDisabledBidders] to avoid double-tracking against bidders that already
 *     report their own revenue.
 *   - [internalObservers]: SDK-internal [InternalAdRevenueObserver]s. Always fire regardless of
 *     [connectorDisabledBidders].
 *
 * Test mode is checked at dispatch time via [testModeProvider] — the dispatcher itself does not
 * hold a reference to the SDK configuration.
 *
 * [clear] drops all registrations and resets the configuration.
 */
internal object AdRevenueDispatcher {

    private val logger = CXLogger.forComponent("AdRevenueDispatcher")

    /**
     * Copy-on-write lets dispatch iterate without locking while register or unregister runs.
     */
    private val globalListeners = CopyOnWriteArrayList<CloudXAdRevenueListener>()
    private val internalObservers = CopyOnWriteArrayList<InternalAdRevenueObserver>()

    /**
     * Bidders that report revenue on their own. Global-listener fan-out is suppressed for ads
     * from these bidders to avoid double-tracking.
     */
    @Volatile
    private var connectorDisabledBidders: Set<AdNetwork> = emptySet()

    /**
     * Provider for the test-mode flag. The default returns false.
     */
    @Volatile
    private var testModeProvider: () -> Boolean = { false }

    /**
     * Registers a listener; the same instance is registered only once.
     *
     * If [listener] is also a [InternalAdRevenueObserver] it goes into the internal-observer
     * bucket which always fires; otherwise into the global bucket which is filtered by
     * [connectorDisabledBidders].
     */
    fun register(listener: CloudXAdRevenueListener) {
        if (listener is InternalAdRevenueObserver) {
            // The lock makes the duplicate check and the add atomic; the list alone would allow
            // two threads to add the same instance.
            synchronized(internalObservers) {
                // Duplicates are found by identity, not equals, so distinct but equal listeners
                // are all kept.
                if (internalObservers.none { it === listener }) {
                    internalObservers.add(listener)
                    logger.d("Registered internal ad-revenue observer: ${listener.javaClass.name}")
                }
            }
            return
        }
        synchronized(globalListeners) {
            if (globalListeners.none { it === listener }) {
                globalListeners.add(listener)
                logger.d("Registered global ad-revenue listener: ${listener.javaClass.name}")
            }
        }
    }

    /** Removes a previously-registered listener. No-op if not registered. */
    fun unregister(listener: CloudXAdRevenueListener) {
        if (listener is InternalAdRevenueObserver) {
            synchronized(internalObservers) { internalObservers.removeAll { it === listener } }
            return
        }
        synchronized(globalListeners) { globalListeners.removeAll { it === listener } }
    }

    /**
     * Counts global listeners only; internal observers are not included.
     */
    val size: Int get() = globalListeners.size

    /**
     * Drops every registered listener AND resets [connectorDisabledBidders] and [testModeProvider]
     * to their defaults.
     */
    fun clear() {
        globalListeners.clear()
        internalObservers.clear()
        connectorDisabledBidders = emptySet()
        testModeProvider = { false }
    }

    /**
     * Configures bidders whose revenue is already reported on their own
     * and therefore should NOT flow through the global listeners. Internal observers ignore this
     * filter and always fire.
     */
    fun setConnectorDisabledBidders(networks: Set<AdNetwork>) {
        // A private copy is stored, so later changes to the caller's set do not affect filtering.
        connectorDisabledBidders = networks.toSet()
        if (networks.isNotEmpty()) {
            logger.d("Connector revenue disabled for: ${networks.joinToString { it.networkName }}")
        }
    }

    /** Configures the test-mode flag provider. */
    fun setTestModeProvider(provider: () -> Boolean) {
        testModeProvider = provider
    }

    /**
     * Dispatches one ad-revenue event. The per-ad listener (if non-null) and the internal observers
     * always fire; global listeners fire only when the ad's bidder does not disable connector revenue.
     *
     * In test mode the dispatched [cloudXAd] has its revenue rewritten via [withTestModeRevenue].
     */
    fun dispatch(
        cloudXAd: CloudXAd,
        perAdListener: CloudXAdRevenueListener?,
    ) {
        // Test mode is resolved once per event, so every recipient sees the same revenue values.
        val adForDispatch = forTestModeIfNeeded(cloudXAd)
        // Per-ad listener is the app's own callback - always fires.
        perAdListener?.let { notify(it, adForDispatch) }
        // Internal observers always see the event.
        internalObservers.forEach { notify(it, adForDispatch) }
        // Suppression only cuts off the global listeners; the per-ad listener and internal
        // observers have already been notified.
        if (connectorRevenueDisabledFor(adForDispatch)) return
        globalListeners.forEach { notify(it, adForDispatch) }
    }

    /**
     * Dispatches one ad-revenue event to a single explicit listener, applying test mode as in
     * [dispatch].
     */
    fun dispatchToAdListener(cloudXAd: CloudXAd, listener: CloudXAdRevenueListener?) {
        val adForDispatch = forTestModeIfNeeded(cloudXAd)
        listener?.let { notify(it, adForDispatch) }
    }

    // ---- Private helpers ----

    // Connector-disabled when this ad's bidder matches one of the connector-disabled bidders.
    private fun connectorRevenueDisabledFor(cloudXAd: CloudXAd): Boolean {
        if (connectorDisabledBidders.isEmpty()) return false
        // A blank network name never suppresses anything, because it would otherwise match every
        // bidder through contains.
        val reportingAdapter = cloudXAd.networkName.ifBlank { return false }
        // A match is either an exact mapping through toAdNetwork or a case-insensitive substring
        // of the bidder's name. For example, a reported name of "mob" would suppress a bidder
        // whose name contains "Mob".
        val suppressed = connectorDisabledBidders.any { bidder ->
            reportingAdapter.toAdNetwork() == bidder ||
                bidder.networkName.contains(reportingAdapter, ignoreCase = true)
        }
        if (suppressed) {
            logger.d(
                "Ad revenue not forwarded to connectors: bidder reports its own revenue to MMPs " +
                    "(adUnitId=${cloudXAd.adUnitId}, bidder=$reportingAdapter)"
            )
        }
        return suppressed
    }

    private fun forTestModeIfNeeded(cloudXAd: CloudXAd): CloudXAd {
        // The provider runs on every dispatch, so changes to the flag apply to the next event.
        if (!testModeProvider()) return cloudXAd
        logger.w(
            "Test mode: revenue callbacks delivered with revenue=0 precision=undefined " +
                "(adUnitId=${cloudXAd.adUnitId}, placement=${cloudXAd.placement}, bidder=${cloudXAd.networkName})"
        )
        return cloudXAd.withTestModeRevenue()
    }

    /**
     * Routes [cloudXAd] to [listener]. Catches [Exception] and [LinkageError] and reports them,
     * so one failing listener does not stop the others.
     */
    private fun notify(listener: CloudXAdRevenueListener, cloudXAd: CloudXAd) {
        // Errors that are neither an Exception nor a LinkageError, such as OutOfMemoryError, still
        // propagate and stop the rest of the fan-out.
        try {
            listener.onAdRevenuePaid(cloudXAd)
        } catch (cause: LinkageError) {
            // LinkageError covers a connector compiled against a listener API that is missing at
            // runtime.
            reportFailure(listener, cause.message ?: "link failure", cause)
        } catch (cause: Exception) {
            reportFailure(listener, cause.message ?: cause.javaClass.simpleName, cause)
        }
    }

    private fun reportFailure(listener: CloudXAdRevenueListener, message: String, cause: Throwable) {
        val className = listener.javaClass.name
        // The same message is used for per-ad listeners and internal observers as well as global
        // listeners.
        logger.e("Global ad-revenue listener threw, skipping: $className", cause)
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.GlobalAdRevenueListenerError(
                className = className,
                error = TelemetryError(
                    errorCode = CloudXErrorCode.INTERNAL_ERROR.code,
                    errorMessage = message,
                    errorCause = cause.formatCauseChain(),
                )
            )
        )
    }
}
