/*
 * Adapts a mediation network's view ad to the SDK's AdViewWrapper contract. load installs a fresh
 * listener on the mediator and starts its load through runMediatorLoad. The listener's callbacks
 * record the loaded view, lifecycle data, load time and impression flag, report to the lifecycle
 * tracker and emit wrapper events. attachToAdViewContainer later adds the loaded view to the
 * container on the main thread, and destroy removes it and tears the mediator down. The destroyed
 * flag gates the load callback, attaching and repeat destroys.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.banner.AdViewWrapper
import io.cloudx.sdk.internal.ads.banner.AdViewWrapperEvent
import io.cloudx.sdk.internal.ads.banner.CXAdViewContainer
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.mediator.CloudXAdViewMediator
import io.cloudx.sdk.mediator.CloudXAdViewMediatorListener
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.atomic.AtomicBoolean

internal class AdViewMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediatorName: String,
    private val mediator: CloudXAdViewMediator,
    private val adLifecycleTracker: MediatorAdLifecycleTracker,
    private var container: CXAdViewContainer,
    private val placement: String?,
    private val customData: String?,
    private val timeProvider: TimeProviderService = TimeProviderService()
) : AdViewWrapper {

    private val logger = CXLogger.forAdUnit("AdViewMediatorWrapper", cloudXAdUnitId)

    /**
     * Wrapper-level teardown flag; mediatorDestroyed is a separate flag handed to
     * destroyMediatorOnce for the mediator itself.
     */
    private val destroyed = AtomicBoolean(false)
    private val mediatorDestroyed = AtomicBoolean(false)
    /**
     * Written from the mediator's load callback and read inside main-thread blocks, hence
     * volatile.
     */
    @Volatile
    private var loadedView: View? = null
    /**
     * Only touched inside ThreadUtils.runOnMain blocks; non-null means the view was added to the
     * container, which blocks a second attach.
     */
    private var attachedView: View? = null
    @Volatile
    private var loadedData: MediatorAdLifecycleData? = null

    /**
     * Replay of 4 lets a collector that subscribes after loading still receive recent events such
     * as Load; the extra buffer lets tryEmit succeed without suspending while collectors lag.
     */
    private val _event = MutableSharedFlow<AdViewWrapperEvent>(
        replay = 4,
        extraBufferCapacity = 64
    )
    override val event: SharedFlow<AdViewWrapperEvent> = _event
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent
    /**
     * Refresh keeps running while this ad is shown, so setRefreshSuspensionListener ignores its
     * listener.
     */
    override val suspendsRefreshWhileDisplayed: Boolean = false

    /**
     * Set once the mediator reports an impression.
     */
    @Volatile
    override var didFireImpression: Boolean = false

    /**
     * Uptime captured when the ad finished loading. `0L` before any load has completed.
     */
    @Volatile
    override var loadedAtUptimeMs: Long = 0L

    override var adQualityRequest: CloudXAdQualityRequest? = null
    override var adQualityRevoker: ((String) -> Unit)? = null

    override fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?) = Unit

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // The listener is assigned before mediator.load so callbacks fired during the load call
        // are caught; a null floorRevenuePerImpressionUsd sends no floor, while for example 0.5
        // becomes CloudXMediatorFloor(0.5).
        val result = runMediatorLoad(
            isDestroyed = { destroyed.get() },
            loadThreadRequirement = { mediator.loadThreadRequirement },
            start = { onSuccess, onFailure ->
                mediator.listener = createMediatorListener(onSuccess, onFailure)
                mediator.load(
                    MediatorParamsFactory.createAdViewLoadParams(
                        floor = params.floorRevenuePerImpressionUsd?.let { CloudXMediatorFloor(it.toDouble()) },
                        placement = placement,
                        customData = customData
                    )
                )
            }
        )
        // Success state was already stored by the listener; a failure is kept as lastErrorEvent
        // and reported to the tracker.
        when (result) {
            is CXResult.Success -> Unit
            is CXResult.Failure -> {
                recordError(result.error)
                adLifecycleTracker.trackLoadError(result.error)
            }
        }
        return result
    }

    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit
    ): CloudXAdViewMediatorListener {
        return object : CloudXAdViewMediatorListener {
            /**
             * Only the first of onAdLoaded or onAdLoadFailed counts, so onSuccess or onFailure is
             * invoked at most once per load.
             */
            private val settled = AtomicBoolean(false)

            override fun onAdLoaded(view: View, adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                // When the wrapper is already destroyed, settled still flips, so the view is
                // dropped and neither callback runs from here.
                if (settled.compareAndSet(false, true) && !destroyed.get()) {
                    adLifecycleTracker.registerLoadedAd(
                        adInfo = adInfo,
                        mediationAuctionId = extras.getString("mediationAuctionId")
                            ?.takeIf { it.isNotBlank() }
                    )
                    loadedView = view
                    loadedData = adInfo.toLifecycleData(placement = placement, customData = customData)
                    // Set before the Load event is emitted, so observers of that event already see
                    // the load time.
                    loadedAtUptimeMs = timeProvider.uptimeMillis()
                    val cloudXAd = adInfo.toAd()
                    emitEvent(AdViewWrapperEvent.Load(cloudXAd))
                    onSuccess(cloudXAd)
                }
            }

            override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
                if (settled.compareAndSet(false, true)) {
                    onFailure(error)
                }
            }

            /**
             * Not gated by settled, so every display failure is recorded, tracked and emitted.
             */
            override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle) {
                recordError(error)
                adLifecycleTracker.trackDisplayError(error, adInfo.toLifecycleData(placement = placement, customData = customData))
                emitEvent(AdViewWrapperEvent.Error(adInfo.toAd(), error))
            }

            override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                didFireImpression = true
                adLifecycleTracker.trackImpression(adInfo.toLifecycleData(placement = placement, customData = customData))
                emitEvent(AdViewWrapperEvent.Impression(adInfo.toAd()))
            }

            override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                adLifecycleTracker.trackClick(adInfo.toLifecycleData(placement = placement, customData = customData))
                emitEvent(AdViewWrapperEvent.Click(adInfo.toAd()))
            }

            override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                adLifecycleTracker.trackRevenue(extras)
                emitEvent(AdViewWrapperEvent.RevenuePaid(adInfo.toAd()))
            }

            override fun onAdExpanded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(AdViewWrapperEvent.Expanded(adInfo.toAd()))
            }

            override fun onAdCollapsed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(AdViewWrapperEvent.Collapsed(adInfo.toAd()))
            }
        }
    }

    private fun emitEvent(event: AdViewWrapperEvent) {
        // tryEmit never suspends, so mediator callbacks on any thread can emit; an event that
        // cannot be buffered is only logged.
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    private fun recordError(error: CloudXError) {
        _lastErrorEvent.value = error
    }

    private fun CloudXMediatorAdInfo.toAd(): CloudXAd =
        toCloudXAd(cloudXAdUnitId = cloudXAdUnitId, mediatorName = mediatorName).withPlacement(placement)

    override fun attachToAdViewContainer() {
        ThreadUtils.runOnMain {
            // Does nothing after destroy, when a view is already attached, or when no load has
            // succeeded.
            if (destroyed.get() || attachedView != null) return@runOnMain
            val view = loadedView ?: return@runOnMain

            attachedView = view
            container.onAdd(view)
        }
    }

    override fun rebindAdViewContainer(container: CXAdViewContainer) {
        // Only later attach and destroy calls use the new container; an already attached view is
        // not moved here.
        this.container = container
    }

    override fun onVisibleInAdViewContainer() = Unit

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason, loadedData)
    }

    override fun destroy() {
        // getAndSet lets only the first call proceed; the selection is released at once on the
        // caller's thread, while view removal and mediator teardown run on the main thread.
        if (destroyed.getAndSet(true)) return
        adLifecycleTracker.releaseSelection()
        ThreadUtils.runOnMain {
            val view = attachedView
            attachedView = null
            loadedView = null
            // The finally block clears the mediator listener and destroys the mediator even if the
            // container throws while removing the view.
            try {
                if (view != null) container.onRemove(view)
            } finally {
                destroyMediatorOnce(
                    destroyed = mediatorDestroyed,
                    logger = logger,
                    clearListener = { mediator.listener = null },
                    destroyMediator = mediator::destroy
                )
            }
        }
    }

    override val isDestroyed: Boolean get() = destroyed.get()
}
