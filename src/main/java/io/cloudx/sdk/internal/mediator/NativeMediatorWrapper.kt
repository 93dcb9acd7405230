/*
 * Adapts a partner native-ad mediator to the SDK's NativeWrapper contract. `load` installs a fresh
 * listener on the mediator and starts the partner load through `runMediatorLoad`. The first load
 * callback the listener receives becomes the success or failure result, and failures are also
 * stored in `lastErrorEvent` and reported to the tracker. Click, impression, revenue and expiry
 * callbacks go to the tracker and are replayed on the `event` flow, gated by the `destroyed` and
 * `isPartnerExpired` flags. `destroy` tears the mediator down once, drops the cached native ad and
 * marks the wrapper expired.
 */
package io.cloudx.sdk.internal.mediator

import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.withNativeAd
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.nativead.NativeWrapper
import io.cloudx.sdk.internal.ads.nativead.NativeWrapperEvent
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXNativeAdMediator
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorListener
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.atomic.AtomicBoolean

internal class NativeMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediatorName: String,
    private val mediator: CloudXNativeAdMediator,
    private val tracker: MediatorAdLifecycleTracker,
    private val placement: String?,
    private val customData: String?,
    private val timeProvider: TimeProviderService
) : NativeWrapper {

    private val logger = CXLogger.forAdUnit("NativeMediatorWrapper", cloudXAdUnitId)

    /**
     * Read by every listener callback and passed to `runMediatorLoad` as `destroyed::get`, so work
     * arriving after teardown is dropped.
     */
    private val destroyed = AtomicBoolean(false)

    // Set in onAdLoaded and attached to every CloudXAd built by [toAd].
    @Volatile
    override var loadedNativeAd: CloudXNativeAd? = null
        private set

    /**
     * Set by `onAdExpired` and by `destroy`; once true, impressions are dropped and revenue only
     * passes if an impression already fired.
     */
    @Volatile
    override var isPartnerExpired = false
        private set

    /**
     * A fixed null, so this wrapper never reports a bid deadline.
     */
    override val deadline: BidDeadline? = null

    // SSP - LIFECYCLE SIGNALS


    @Volatile
    override var loadedAtUptimeMs: Long = 0
        /**
         * Taken from the `timeProvider` uptime clock in `onAdLoaded`; stays 0 until a load
         * succeeds.
         */
        private set

    /**
     * Captured on a successful load and handed to `trackDestroyed`; null if no load succeeded.
     */
    @Volatile
    private var loadedData: MediatorAdLifecycleData? = null

    /**
     * A replay of 16 lets collectors that subscribe after the load still receive the latest 16
     * events.
     */
    private val _event = MutableSharedFlow<NativeWrapperEvent>(replay = 16)
    override val event: SharedFlow<NativeWrapperEvent> = _event

    /**
     * Updated only when `load` fails; a later success leaves the previous error in place.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    // SSP - BID STATE

    override var adQualityRequest: CloudXAdQualityRequest? = null
    override var adQualityRevoker: ((String) -> Unit)? = null

    // OVERRIDES HELPERS

    private fun emit(event: NativeWrapperEvent) {
        // `tryEmit` never suspends, so partner callbacks are not blocked; a false result means the
        // event is lost and only logged.
        val success = _event.tryEmit(event)
        if (!success) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    /** Build a CloudXAd from this ad info and attach the rendered [loadedNativeAd]. */
    private fun CloudXMediatorAdInfo.toAd(): CloudXAd =
        toCloudXAd(cloudXAdUnitId, mediatorName)
            .withPlacement(placement)
            .withNativeAd(loadedNativeAd)

    /**
     * Each `load` builds a new listener with its own `settled` flag, so settlement from an earlier
     * load does not carry over.
     */
    private fun createListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit
    ): CloudXNativeAdMediatorListener {
        return object : CloudXNativeAdMediatorListener {

            /**
             * Ensures `onSuccess` or `onFailure` runs at most once, even if the partner reports
             * both outcomes or repeats one.
             */
            private val settled = AtomicBoolean(false)

            override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                if (destroyed.get()) return
                tracker.trackClick(adInfo.toLifecycleData(placement, customData))
                emit(NativeWrapperEvent.Click(adInfo.toAd()))
            }

            /**
             * Not gated on `destroyed`: expiry always marks the ad expired, releases the tracker
             * selection and emits `Expired`.
             */
            override fun onAdExpired(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                isPartnerExpired = true
                tracker.releaseSelection()
                emit(NativeWrapperEvent.Expired(adInfo.toAd()))
            }

            override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                // An impression on a destroyed or expired ad is neither tracked nor emitted.
                if (destroyed.get() || isPartnerExpired) return

                tracker.trackImpression(adInfo.toLifecycleData(placement, customData))
                emit(NativeWrapperEvent.Impression(adInfo.toAd()))
            }

            override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
                // Only the first outcome counts; a failure that arrives after `onAdLoaded` is
                // ignored.
                if (settled.compareAndSet(false, true)) {
                    onFailure(error)
                }
            }

            override fun onAdLoaded(
                nativeAd: CloudXNativeAd,
                adInfo: CloudXMediatorAdInfo,
                extras: Bundle
            ) {
                if (!settled.compareAndSet(false, true)) return

                // A load that completes after `destroy` is turned into a `MEDIATOR_INTERNAL_ERROR`
                // failure, and nothing is cached.
                if (destroyed.get()) {
                    onFailure(
                        CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toCloudXError("Mediator wrapper destroyed")
                    )
                    return
                }

                // Cache the rendered view so [toAd] can attach it to every emitted CloudXAd.
                loadedNativeAd = nativeAd

                // `loadedNativeAd` is assigned before `toAd` is called, so the loaded event and
                // the result both carry the native ad.
                loadedAtUptimeMs = timeProvider.uptimeMillis()
                loadedData = adInfo.toLifecycleData(placement, customData)
                // A missing or blank `mediationAuctionId` extra is passed as null.
                tracker.registerLoadedAd(adInfo, mediationAuctionId = extras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() })
                val ad = adInfo.toAd()
                // The event is emitted before `onSuccess` completes the suspended load.
                emit(NativeWrapperEvent.NativeAdLoaded(ad))
                onSuccess(ad)
            }

            override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                // Revenue that arrives after expiry is still reported when an impression already
                // fired; after destroy it is always dropped.
                if (destroyed.get() || (isPartnerExpired && !didFireImpression)) return
                tracker.trackRevenue(extras)
                emit(NativeWrapperEvent.RevenuePaid(adInfo.toAd()))
            }
        }
    }

    // OVERRIDES

    override val isDestroyed: Boolean
        get() = destroyed.get()

    override val didFireImpression: Boolean
        get() = tracker.didFireImpression

    /**
     * The listener is installed before `mediator.load`, so callbacks fired during the load call
     * are not missed.
     */
    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> = runMediatorLoad(
        isDestroyed = destroyed::get,
        loadThreadRequirement = { mediator.loadThreadRequirement },
        start = { onSuccess, onFailure ->
            mediator.listener = createListener(onSuccess, onFailure)
            val floor = params.floorRevenuePerImpressionUsd?.let { CloudXMediatorFloor(it.toDouble()) }
            mediator.load(
                MediatorParamsFactory.createNativeLoadParams(
                    floor = floor,
                    placement = placement,
                    customData = customData,
                )
            )
        }
    ).also { result ->
        if (result is CXResult.Failure) {
            // Failures are recorded both in `lastErrorEvent` and on the tracker.
            _lastErrorEvent.value = result.error
            tracker.trackLoadError(result.error)
        }
    }

    override fun destroy() {
        destroyMediatorOnce(
            destroyed = destroyed,
            logger = logger,
            clearListener = { mediator.listener = null },
            destroyMediator = { mediator.destroy() }
        )
        // These steps run on every `destroy` call, whether or not `destroyMediatorOnce` acted this
        // time.
        loadedNativeAd = null
        isPartnerExpired = true
        tracker.releaseSelection()
    }

    override fun trackDestroyed(reason: String) {
        // Passes `loadedData`, which is null when no load succeeded.
        tracker.trackDestroyed(reason, loadedData)
    }
}
