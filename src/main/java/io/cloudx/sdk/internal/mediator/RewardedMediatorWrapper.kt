/*
 * Adapts a rewarded mediator to the SDK's RewardedWrapper contract by turning its listener
 * callbacks into RewardedWrapperEvent emissions and MediatorAdLifecycleTracker calls. load
 * installs a fresh listener and suspends in runMediatorLoad until that listener reports success or
 * failure. show stores placement and custom data so that later callbacks tag their tracking data
 * with them. The listener caches the loaded ad and its lifecycle data in fields that
 * currentAdSnapshot, show and trackDestroyed read. destroy passes the shared destroyed flag, a
 * listener-detaching step and mediator.destroy to destroyMediatorOnce, then releases the tracker
 * selection.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapper
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXRewardedMediator
import io.cloudx.sdk.mediator.CloudXRewardedMediatorListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One instance wraps one mediator for one ad unit, and mediatorName is stamped onto every CloudXAd
 * it builds.
 */
internal class RewardedMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediatorName: String,
    private val mediator: CloudXRewardedMediator,
    private val adLifecycleTracker: MediatorAdLifecycleTracker,
) : RewardedWrapper {

    private val logger = CXLogger.forAdUnit("RewardedMediatorWrapper", cloudXAdUnitId)
    /**
     * Read by readiness, load, show and the listener, so callbacks arriving after destroy can tell
     * the wrapper is gone.
     */
    private val destroyed = AtomicBoolean(false)

    override var adQualityRequest: CloudXAdQualityRequest? = null
    override var adQualityRevoker: ((adUnitId: String) -> Unit)? = null

    /**
     * With 64 extra slots, tryEmit only returns false once slow subscribers have left all of them
     * full. emitEvent then logs instead of suspending.
     */
    private val _event = MutableSharedFlow<RewardedWrapperEvent>(extraBufferCapacity = 64)
    /**
     * Holds only the most recent error, and as a StateFlow it does not re-emit a value equal to
     * the current one.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<RewardedWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Stays true from construction until destroy, whether or not an ad has loaded.
     */
    override val isLatchedReady: Boolean get() = !destroyed.get()

    override val isAdapterReady: Boolean get() = readMediatorReadiness(
        logger = logger,
        isDestroyed = destroyed::get,
        isReady = mediator::isAdReady,
    )

    /**
     * Written from listener callbacks and read by currentAdSnapshot and show, hence volatile.
     */
    @Volatile private var loadedAd: CloudXAd? = null
    /**
     * Set by show before the mediator shows, so display-time callbacks see the placement and
     * custom data of that show.
     */
    private var placement: String? = null
    private var customData: String? = null
    @Volatile private var loadedData: MediatorAdLifecycleData? = null

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // Each load assigns a new listener before calling mediator.load, so callbacks on an older
        // listener fail its `mediator.listener === this` checks. A floor of 2.0f becomes
        // CloudXMediatorFloor(2.0), and a null floor passes null.
        val result = runMediatorLoad(
            isDestroyed = destroyed::get,
            loadThreadRequirement = { mediator.loadThreadRequirement },
            start = { onSuccess, onFailure ->
                mediator.listener = createMediatorListener(onSuccess, onFailure)
                mediator.load(
                    MediatorParamsFactory.createLoadParams(
                        floor = params.floorRevenuePerImpressionUsd?.toDouble()?.let(::CloudXMediatorFloor),
                    ),
                )
            },
        )
        // Only failures are tracked here; a successful load is registered inside onAdLoaded.
        if (result is CXResult.Failure) {
            recordError(result.error)
            adLifecycleTracker.trackLoadError(result.error)
        }
        return result
    }

    private fun createMediatorListener(
        onLoaded: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit,
    ): CloudXRewardedMediatorListener = object : CloudXRewardedMediatorListener {
        // Whichever of onAdLoaded or onAdLoadFailed arrives first wins, and the other is ignored
        // for this listener.
        private val settled = java.util.concurrent.atomic.AtomicBoolean(false)
        // Becomes true only after a successful load, gating info changes and cache refreshes.
        @Volatile private var loaded = false

        // Caches the refreshed ad only while this listener still owns a loaded, live ad.
        private fun refreshed(adInfo: CloudXMediatorAdInfo): CloudXAd {
            val refreshedAd = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
            if (!destroyed.get() && mediator.listener === this && loaded) {
                loadedAd = refreshedAd
            }
            return refreshedAd
        }

        override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, adUnitExtras: Bundle) {
            // settled is taken even when the wrapper is already destroyed, so a later failure
            // callback cannot report for this load either.
            if (!settled.compareAndSet(false, true)) return
            if (destroyed.get()) return

            // A blank or missing mediationAuctionId is passed as null.
            adLifecycleTracker.registerLoadedAd(
                adInfo,
                adUnitExtras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() },
            )

            val ad = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
            // The caches are filled before the Load event and onLoaded, so a subscriber or caller
            // reading currentAdSnapshot at once finds the ad.
            loadedData = adInfo.toLifecycleData(placement, customData)
            loadedAd = ad
            loaded = true
            emitEvent(RewardedWrapperEvent.Load(ad = ad))
            onLoaded(ad)
        }

        override fun onAdInfoChanged(adInfo: CloudXMediatorAdInfo, adUnitExtras: Bundle) {
            // Ignores changes after destroy, from a replaced listener, or before this listener has
            // loaded.
            if (destroyed.get() || mediator.listener !== this || !loaded) return

            loadedData = adInfo.toLifecycleData(placement, customData)
            loadedAd = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
            adLifecycleTracker.updateLoadedAd(
                adInfo,
                adUnitExtras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() },
            )
        }

        override fun onAdLoadFailed(error: CloudXError, adUnitExtras: Bundle) {
            // A failure after a load has already settled is dropped.
            if (settled.compareAndSet(false, true)) onFailure(error)
        }

        override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, adUnitExtras: Bundle) {
            // Show, click, impression, reward and revenue events go through refreshed, which also
            // updates the cached ad. Display-failed and hidden events build the ad without caching
            // it.
            emitEvent(RewardedWrapperEvent.Show(ad = refreshed(adInfo)))
        }

        override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, adUnitExtras: Bundle) {
            recordError(error)
            // Lifecycle data here uses the placement and custom data stored by the latest show.
            adLifecycleTracker.trackDisplayError(error, adInfo.toLifecycleData(placement, customData))
            emitEvent(RewardedWrapperEvent.Error(ad = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName), error = error))
        }

        override fun onAdClicked(adInfo: CloudXMediatorAdInfo, adUnitExtras: Bundle) {
            adLifecycleTracker.trackClick(adInfo.toLifecycleData(placement, customData))
            emitEvent(RewardedWrapperEvent.Click(ad = refreshed(adInfo)))
        }

        override fun onAdImpression(adInfo: CloudXMediatorAdInfo, adUnitExtras: Bundle) {
            adLifecycleTracker.trackImpression(adInfo.toLifecycleData(placement, customData))
            emitEvent(RewardedWrapperEvent.Impression(ad = refreshed(adInfo)))
        }

        override fun onUserRewarded(adInfo: CloudXMediatorAdInfo, cloudXReward: CloudXReward, adUnitExtras: Bundle) {
            adLifecycleTracker.trackReward(cloudXReward, adInfo.toLifecycleData(placement, customData))
            emitEvent(RewardedWrapperEvent.Reward(ad = refreshed(adInfo), reward = cloudXReward))
        }

        override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, revenueData: Bundle) {
            // Revenue tracking receives the raw bundle rather than lifecycle data.
            adLifecycleTracker.trackRevenue(revenueData)
            emitEvent(RewardedWrapperEvent.RevenuePaid(ad = refreshed(adInfo)))
        }

        override fun onAdHidden(adInfo: CloudXMediatorAdInfo, adUnitExtras: Bundle) {
            emitEvent(RewardedWrapperEvent.Hide(ad = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)))
        }

    }

    /**
     * Throws IllegalStateException until onAdLoaded has run.
     */
    override val currentAdSnapshot: CloudXAd
        get() = checkNotNull(loadedAd) { "Mediator ad has not loaded" }

    override suspend fun show(
        activity: android.app.Activity,
        placement: String?,
        customData: String?,
    ) {
        this.placement = placement
        this.customData = customData
        val result = runMediatorShow(
            isDestroyed = destroyed::get,
            showThreadRequirement = { mediator.showThreadRequirement },
            show = { mediator.show(MediatorParamsFactory.createShowParams(activity, placement, customData)) },
        )
        if (result is CXResult.Failure) {
            recordError(result.error)
            // With nothing loaded, the error is tracked with placement and custom data only, and
            // the other four fields are null.
            adLifecycleTracker.trackDisplayError(
                result.error,
                loadedData?.copy(placement, customData)
                    ?: MediatorAdLifecycleData(placement, customData, null, null, null, null),
            )
            // Without a loaded ad, an UnloadedErrorCloudXAd carries the format, ad unit, placement
            // and mediator name instead.
            emitEvent(
                RewardedWrapperEvent.Error(
                    ad = loadedAd?.withPlacement(placement)
                        ?: UnloadedErrorCloudXAd(
                            adFormat = CloudXAdFormat.REWARDED,
                            adUnitId = cloudXAdUnitId,
                            placement = placement,
                            mediatorName = mediatorName,
                        ),
                    error = result.error,
                ),
            )
        }
    }

    override fun destroy() {
        // Here releaseSelection runs on every call, even when the wrapper is already destroyed.
        destroyMediatorOnce(destroyed, logger, { mediator.listener = null }, mediator::destroy)
        adLifecycleTracker.releaseSelection()
    }

    override fun trackDestroyed(reason: String) {
        // Passes null when no ad has loaded. Otherwise it passes the cached data with the latest
        // placement and custom data.
        adLifecycleTracker.trackDestroyed(reason, loadedData?.copy(placement, customData))
    }

    /**
     * Delegated wholly to the tracker, which its track calls feed.
     */
    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression

    private fun emitEvent(event: RewardedWrapperEvent) {
        // A dropped event is only logged, and the caller carries on.
        if (!_event.tryEmit(event)) logger.e("Failed to emit event: ${event.javaClass.simpleName}")
    }

    private fun recordError(error: CloudXError) {
        _lastErrorEvent.value = error
    }


}
