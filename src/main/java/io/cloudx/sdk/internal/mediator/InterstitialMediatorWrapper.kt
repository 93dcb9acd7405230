/*
 * Adapts a mediator-backed interstitial to the wrapper interface. load installs a fresh listener
 * on the mediator and starts a mediator load through runMediatorLoad. show stores placement and
 * customData, then forwards to the mediator through runMediatorShow. Listener callbacks convert
 * mediator ad info into CloudXAd values, report to the lifecycle tracker and publish wrapper
 * events, while failures also update lastErrorEvent. The destroyed flag is shared by the load,
 * readiness, listener and destroy paths, and the loaded ad state is written by callbacks and read
 * by show, trackDestroyed and currentAdSnapshot.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.mediator.CloudXInterstitialMediator
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorListener
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * [InterstitialWrapper] implementation that delegates to a
 * [CloudXInterstitialMediator].
 *
 * All listener callbacks receive a [CloudXMediatorAdInfo], which is converted
 * via [toCloudXAd] / [toLifecycleData]. Only the first of
 * [CloudXInterstitialMediatorListener.onAdLoaded] /
 * [CloudXInterstitialMediatorListener.onAdLoadFailed] settles the load.
 */
internal class InterstitialMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediatorName: String,
    private val mediator: CloudXInterstitialMediator,
    private val adLifecycleTracker: MediatorAdLifecycleTracker,
) : InterstitialWrapper {

    private val logger: CloudXLogger =
        CXLogger.forAdUnit("InterstitialMediatorWrapper", cloudXAdUnitId)
    /**
     * Set through destroyMediatorOnce and checked by listener callbacks, so late load results and
     * ad info updates after destroy are dropped.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * tryEmit never suspends; the 64-slot buffer absorbs slow subscribers, and once it is full the
     * event is dropped and logged by emitEvent.
     */
    private val _event = MutableSharedFlow<InterstitialWrapperEvent>(extraBufferCapacity = 64)
    /**
     * Holds only the most recent error; it is null until the first failure and this class never
     * resets it.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val event: SharedFlow<InterstitialWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    @Volatile
    private var loadedAd: CloudXAd? = null

    @Volatile
    private var loadedData: MediatorAdLifecycleData? = null

    /**
     * Set by show before calling the mediator, so display, click and impression callbacks for that
     * show tag their lifecycle data with these values.
     */
    private var placement: String? = null
    private var customData: String? = null

    /**
     * Each load builds a new listener with its own loaded and settled state; identity checks
     * against mediator.listener keep a replaced listener from refreshing the current ad.
     */
    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit,
    ) = object : CloudXInterstitialMediatorListener {
        @Volatile
        private var loaded = false
        // compareAndSet lets only the first load callback through; for example, a failure arriving
        // after a success returns early and onFailure never runs.
        private val settled = AtomicBoolean(false)

        override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            if (!settled.compareAndSet(false, true)) return
            // settled is claimed before this check, so a load completing after destroy invokes
            // neither onSuccess nor onFailure.
            if (destroyed.get()) return

            // A blank auction id such as "" or "  " becomes null.
            adLifecycleTracker.registerLoadedAd(adInfo, extras.getString("mediationAuctionId")?.ifBlank { null })
            val cloudxAd = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
            // loadedData and loadedAd are assigned before loaded is set and the Load event fires,
            // so subscribers reading currentAdSnapshot see this ad.
            loadedData = adInfo.toLifecycleData(placement, customData)
            loadedAd = cloudxAd
            loaded = true
            emitEvent(InterstitialWrapperEvent.Load(cloudxAd))
            onSuccess(cloudxAd)
        }

        override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
            // The error is not recorded here; load records it and tracks it when the returned
            // result is a Failure.
            if (!settled.compareAndSet(false, true)) return
            onFailure(error)
        }

        override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(InterstitialWrapperEvent.Show(refreshed(adInfo)))
        }

        override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle) {
            // The Error event uses a plain conversion rather than refreshed, so a display failure
            // leaves loadedAd unchanged.
            recordError(error)
            adLifecycleTracker.trackDisplayError(error, adInfo.toLifecycleData(placement, customData))
            emitEvent(InterstitialWrapperEvent.Error(adInfo.toCloudXAd(cloudXAdUnitId, mediatorName), error))
        }

        override fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(InterstitialWrapperEvent.Hide(adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)))
        }

        override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            adLifecycleTracker.trackClick(adInfo.toLifecycleData(placement, customData))
            emitEvent(InterstitialWrapperEvent.Click(refreshed(adInfo)))
        }

        override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            adLifecycleTracker.trackImpression(adInfo.toLifecycleData(placement, customData))
            emitEvent(InterstitialWrapperEvent.Impression(refreshed(adInfo)))
        }

        override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            adLifecycleTracker.trackRevenue(extras)
            emitEvent(InterstitialWrapperEvent.RevenuePaid(refreshed(adInfo)))
        }

        override fun onAdInfoChanged(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            // Ignored unless this listener is still installed and its own load succeeded, so a
            // stale listener cannot overwrite the current ad.
            if (destroyed.get() || mediator.listener !== this || !loaded) return
            loadedData = adInfo.toLifecycleData(placement, customData)
            loadedAd = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
            adLifecycleTracker.updateLoadedAd(adInfo, extras.getString("mediationAuctionId")?.ifBlank { null })
        }

        // Always returns the converted ad, but only replaces loadedAd when the same gates as
        // onAdInfoChanged pass.
        private fun refreshed(adInfo: CloudXMediatorAdInfo): CloudXAd {
            val cloudxAd = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
            if (!destroyed.get() && mediator.listener === this && loaded) {
                loadedAd = cloudxAd
            }
            return cloudxAd
        }
    }

    private fun emitEvent(event: InterstitialWrapperEvent) {
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    private fun recordError(error: CloudXError) {
        _lastErrorEvent.value = error
    }

    override var adQualityRequest: CloudXAdQualityRequest? = null

    override var adQualityRevoker: ((revocationToken: String) -> Unit)? = null

    /**
     * Delegates to readMediatorReadiness with the destroyed flag and the mediator's own readiness
     * check.
     */
    override val isAdapterReady: Boolean get() = readMediatorReadiness(logger, destroyed::get, mediator::isAdReady)

    /**
     * A null floorRevenuePerImpressionUsd yields a null floor; otherwise the value is wrapped in
     * CloudXMediatorFloor. The listener is replaced inside start, just before the mediator load
     * begins.
     */
    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        val result = runMediatorLoad(
            isDestroyed = destroyed::get,
            loadThreadRequirement = { mediator.loadThreadRequirement },
            start = { success, failure ->
                mediator.listener = createMediatorListener(success, failure)
                mediator.load(MediatorParamsFactory.createLoadParams(params.floorRevenuePerImpressionUsd?.let(::CloudXMediatorFloor)))
            },
        )
        // Only a Failure is recorded and tracked; a Success is returned unchanged.
        if (result is CXResult.Failure) {
            recordError(result.error)
            adLifecycleTracker.trackLoadError(result.error)
        }
        return result
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // Stored before the show starts, so callbacks fired during the show read the new values.
        this.placement = placement
        this.customData = customData
        val result = runMediatorShow(
            isDestroyed = destroyed::get,
            showThreadRequirement = { mediator.showThreadRequirement },
            show = {
                mediator.show(MediatorParamsFactory.createShowParams(activity, placement, customData))
            },
        )
        if (result is CXResult.Failure) {
            recordError(result.error)
            val error = result.error
            // When nothing has loaded, the lifecycle data carries only placement and customData,
            // with the other four fields null.
            val lifecycleData = loadedData?.copy(placement = placement, customData = customData)
                ?: MediatorAdLifecycleData(placement, customData, null, null, null, null)
            adLifecycleTracker.trackDisplayError(error, lifecycleData)
            // Without a loaded ad, a placeholder keeps the Error event populated with format, ad
            // unit, placement and mediator name.
            val ad = loadedAd?.withPlacement(placement)
                ?: UnloadedErrorCloudXAd(
                    adFormat = CloudXAdFormat.INTERSTITIAL,
                    adUnitId = cloudXAdUnitId,
                    placement = placement,
                    mediatorName = mediatorName,
                )
            emitEvent(InterstitialWrapperEvent.Error(ad, result.error))
        }
    }

    override fun destroy() {
        // destroyMediatorOnce receives the flag, clears the listener and destroys the mediator;
        // releaseSelection sits outside it and runs on every call.
        destroyMediatorOnce(
            destroyed = destroyed,
            logger = logger,
            clearListener = { mediator.listener = null },
            destroyMediator = mediator::destroy,
        )
        adLifecycleTracker.releaseSelection()
    }

    override fun trackDestroyed(reason: String) {
        // Passes null data when no ad has loaded; otherwise it passes the loaded data with the
        // last show's placement and customData.
        adLifecycleTracker.trackDestroyed(reason, loadedData?.copy(placement = placement, customData = customData))
    }

    /**
     * Stays true until destroy, whether or not a load has succeeded.
     */
    override val isLatchedReady: Boolean get() = !destroyed.get()

    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression

    override val currentAdSnapshot: CloudXAd
        get() = loadedAd ?: error("Mediator ad has not loaded")
}
