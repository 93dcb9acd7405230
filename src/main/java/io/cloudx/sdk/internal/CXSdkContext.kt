/*
 * Bundles the config, ad manager factories, telemetry, privacy, bidding and adapter collaborators
 * of one SDK session behind a small lifecycle. warmUp runs injected suspend work, activate
 * switches the session to active and starts config application, and discard tears services down.
 * activate and discard both take the same lock and share the active and discarded flags. Once
 * discarded, later activate calls do nothing. The derived properties read through configStore and
 * optionalServices on every access rather than caching values.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.ads.banner.AdViewManagerFactory
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuse
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigApplyCoordinator
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.initialization.OptionalServices
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * Holds the services and collaborators used by a single SDK session.
 *
 * [activate] runs [onActivate] and starts the [configApplyCoordinator] at most once; after
 * [discard] the context stops its services and cannot be activated again.
 *
 * @property onActivate callback invoked when the context transitions to the active state
 * @property onDiscard callback invoked when the context is permanently discarded
 */
internal data class CXSdkContext(
    val configStore: ConfigStore,
    val configService: ConfigService,
    val adViewManagerFactory: AdViewManagerFactory,
    val interstitialManagerFactory: InterstitialManagerFactory,
    val appOpenManagerFactory: AppOpenManagerFactory,
    val rewardedManagerFactory: RewardedManagerFactory,
    val nativeManagerFactory: NativeManagerFactory,
    val eventTelemetryTracker: EventTelemetryTracker,
    val metricsTelemetryTracker: MetricsTelemetryTracker,
    val privacyForwarder: PrivacyForwarder,
    val optionalServices: OptionalServices,
    val realizedPriceStore: RealizedPriceStore,
    val realizedPriceFeed: RealizedPriceFeed,
    val adapterFactories: AdapterFactories,
    val adapterReadiness: AdapterReadinessRegistry,
    val waterfallStartCoordinator: WaterfallRequestStartCoordinator = WaterfallRequestStartCoordinator(),
    val pluginVersion: String?,
    val bidTokenCoalescer: BidTokenCollectionCoalescer,
    val configApplyCoordinator: ConfigApplyCoordinator? = null,
    val cachedBidReuse: CachedBidReuse? = null,
    /** The bid-request signals of this session. */
    val signalDataProvider: BidSignalsProvider,
    val sessionId: String,
    /** The device's consent strings (TCF, US privacy, GPP). */
    val consentProvider: PrivacyService,
    /** Work that [warmUp] runs once init has succeeded, before the context is activated. */
    private val onWarmUp: suspend () -> Unit = {},
    val onActivate: () -> Unit = {},
    val onDiscard: () -> Unit = {},
) {

    // A private monitor used by activate and discard, so these two transitions never interleave.
    private val lifecycleLock = Any()
    // Read and written only under lifecycleLock; it is never reset, so a context is activated at
    // most once.
    private var active = false
    // Set once by discard; it blocks any later activation and makes repeated discards do nothing.
    private var discarded = false

    val arbiterService: ArbiterService?
        get() = optionalServices.arbiterService

    // Reads configStore.current on every access, so callers see whichever config the store holds
    // at that moment.
    val config: Config
        get() = configStore.current.config

    val ilrdTracker: IlrdTracker?
        get() = optionalServices.ilrdTracker

    val neftaService: CXNeftaService?
        get() = optionalServices.neftaService

    // Runs onWarmUp on every call and does not check the lifecycle flags or take the lock.
    suspend fun warmUp() = onWarmUp()

    fun activate() {
        synchronized(lifecycleLock) {
            // Returns on a second activate or on any activate after discard, so onActivate and the
            // coordinator start run at most once.
            if (active || discarded) return
            active = true
            // onActivate runs before the coordinator starts, and both run while the lock is held.
            onActivate()
            configApplyCoordinator?.start()
        }
    }

    // The result is always Unit, typed as Any; only the first call does any teardown.
    fun discard(): Any = synchronized(lifecycleLock) {
        if (!discarded) {
            discarded = true
            // The config coordinator stops first, before the optional services stop and before
            // onDiscard runs.
            configApplyCoordinator?.stop()
            optionalServices.stop()
            onDiscard()
            configService.cancel()
            bidTokenCoalescer.cancel()
            metricsTelemetryTracker.stop()
            privacyForwarder.stopListening()
            // runCatching swallows any exception from the cached-bid discard, and a null
            // cachedBidReuse skips the call entirely.
            runCatching { cachedBidReuse?.discard() }
        }
        Unit
    }

}
