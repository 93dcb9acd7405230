/*
 * Adapts an external app-open mediator to the SDK's AppOpenWrapper contract. Load installs a fresh
 * listener on the mediator and starts its load; that listener's first load outcome completes the
 * load, and its later callbacks become wrapper events and lifecycle tracker reports. The listener
 * writes the loaded state (loadedAd, loadedData), which show, the snapshot getter and
 * trackDestroyed read. The destroyed flag is checked by the listener and by load, show and the
 * readiness getters, so stale callbacks cannot change state once the wrapper is destroyed.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapper
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.mediator.CloudXAppOpenMediator
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorListener
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.atomic.AtomicBoolean

internal class AppOpenMediatorWrapper(
  private val cloudXAdUnitId: String,
  private val mediatorName: String,
  private val mediator: CloudXAppOpenMediator,
  private val adLifecycleTracker: MediatorAdLifecycleTracker,
) : AppOpenWrapper {

  private val logger = CXLogger.forAdUnit("AppOpenMediatorWrapper", cloudXAdUnitId)

  /**
   * Passed to destroyMediatorOnce in destroy, and read by the listener guards and by the load,
   * show and readiness lambdas.
   */
  private val destroyed = AtomicBoolean(false)

  // Events go through a SharedFlow without replay and with a buffer of 64;
  // the most recent error is kept in a StateFlow.
  private val _event = MutableSharedFlow<AppOpenWrapperEvent>(replay = 0, extraBufferCapacity = 64)
  override val event: SharedFlow<AppOpenWrapperEvent> = _event

  /**
   * Stays null until the first error; load failures, show failures and mediator display failures
   * all overwrite it.
   */
  private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
  override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

  /**
   * Placement and custom data from the most recent [show] call, attached to the
   * lifecycle data reported to [adLifecycleTracker].
   *
   * [loadedAd] holds the latest `CloudXAd` snapshot of the loaded ad; it is refreshed
   * from mediator callbacks while this wrapper's listener is attached.
   */
  private var placement: String? = null
  private var customData: String? = null
  @Volatile private var loadedAd: CloudXAd? = null
  /**
   * Lifecycle data of the loaded ad; it is re-copied with the latest placement and customData when
   * a show fails and in trackDestroyed.
   */
  @Volatile private var loadedData: MediatorAdLifecycleData? = null
  override var adQualityRequest: CloudXAdQualityRequest? = null
  override var adQualityRevoker: ((String) -> Unit)? = null

  /**
   * Each load builds a new listener, so settled and loaded are per load; onSuccess and onFailure
   * come from runMediatorLoad's start lambda.
   */
  private fun createMediatorListener(
    onSuccess: (CloudXAd) -> Unit,
    onFailure: (CloudXError) -> Unit,
  ): CloudXAppOpenMediatorListener = object : CloudXAppOpenMediatorListener {
    // The first of onAdLoaded or onAdLoadFailed wins. For example, an onAdLoaded arriving after a
    // failure is ignored, with no Load event and no second completion.
    private val settled = AtomicBoolean(false)
    // Becomes true only after this listener's own successful load, and gates the snapshot refresh
    // in refreshed and onAdInfoChanged.
    @Volatile private var loaded = false

    // Always builds a fresh ad for the event, but overwrites loadedAd only while the wrapper is
    // alive, this listener is still the mediator's current one, and it has loaded. A listener
    // replaced by a later load therefore cannot overwrite the newer snapshot.
    private fun refreshed(adInfo: CloudXMediatorAdInfo): CloudXAd {
      val ad = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
      if (!destroyed.get() && mediator.listener === this && loaded) {
        loadedAd = ad
      }
      return ad
    }

    override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
      // After destroy, the first load callback is consumed: settled is set, but nothing is
      // registered, emitted or completed.
      if (!settled.compareAndSet(false, true) || destroyed.get()) return
      // A blank auction id is passed to the tracker as null.
      adLifecycleTracker.registerLoadedAd(adInfo, extras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() })
      val ad = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
      // Takes placement and customData as they stand at load time, which is null or the values
      // from a previous show.
      loadedData = adInfo.toLifecycleData(placement = placement, customData = customData)
      loadedAd = ad
      loaded = true
      // The Load event is emitted before onSuccess lets the suspended load return.
      emitEvent(AppOpenWrapperEvent.Load(ad))
      onSuccess(ad)
    }

    override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
      // No destroyed check here. The error goes to onFailure, and load records and reports it when
      // runMediatorLoad returns a Failure.
      if (!settled.compareAndSet(false, true)) return
      onFailure(error)
    }

    override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
      emitEvent(AppOpenWrapperEvent.Show(refreshed(adInfo)))
    }

    override fun onAdInfoChanged(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
      // Same guard as refreshed. This updates the snapshot and the tracker but emits no event.
      if (!destroyed.get() && mediator.listener === this && loaded) {
        loadedData = adInfo.toLifecycleData(placement = placement, customData = customData)
        loadedAd = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
        adLifecycleTracker.updateLoadedAd(adInfo, extras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() })
      }
    }

    override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle) {
      // Unlike the refresh paths, a display failure is recorded, tracked and emitted without
      // checking destroyed or whether this is the current listener.
      recordError(error)
      adLifecycleTracker.trackDisplayError(
        error = error,
        data = adInfo.toLifecycleData(placement = placement, customData = customData),
      )
      emitEvent(AppOpenWrapperEvent.Error(adInfo.toCloudXAd(cloudXAdUnitId, mediatorName), error))
    }

    override fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
      // A hide does not refresh the loaded snapshot.
      emitEvent(AppOpenWrapperEvent.Hide(adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)))
    }

    override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
      adLifecycleTracker.trackClick(adInfo.toLifecycleData(placement = placement, customData = customData))
      emitEvent(AppOpenWrapperEvent.Click(refreshed(adInfo)))
    }

    override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
      adLifecycleTracker.trackImpression(adInfo.toLifecycleData(placement = placement, customData = customData))
      emitEvent(AppOpenWrapperEvent.Impression(refreshed(adInfo)))
    }

    override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
      // The tracker receives the raw extras, not adInfo.
      adLifecycleTracker.trackRevenue(extras)
      emitEvent(AppOpenWrapperEvent.RevenuePaid(refreshed(adInfo)))
    }
  }

  private fun emitEvent(event: AppOpenWrapperEvent) {
    // The flow has no replay, so with no subscribers tryEmit succeeds and the event is simply
    // dropped. It fails only when a subscriber is slow and all 64 buffer slots are full.
    if (!_event.tryEmit(event)) {
      logger.e("Failed to emit event: ${event::class.java.simpleName}")
    }
  }

  private fun recordError(error: CloudXError) {
    _lastErrorEvent.value = error
  }

  override fun destroy() {
    // Clearing the listener makes the `mediator.listener === this` guards fail for any callbacks
    // that arrive later.
    destroyMediatorOnce(destroyed, logger, clearListener = { mediator.listener = null }, destroyMediator = { mediator.destroy() })
    // This is outside destroyMediatorOnce, so it runs on every destroy call, including repeated
    // ones.
    adLifecycleTracker.releaseSelection()
  }

  /**
   * Returns the latest [CloudXAd] snapshot of the loaded mediator ad.
   * Throws if called before the mediator ad has loaded (i.e. before [AppOpenWrapperEvent.Load]).
   */
  override val currentAdSnapshot: CloudXAd
    get() = loadedAd ?: error("Mediator ad has not loaded")

  override val didFireImpression: Boolean
    get() = adLifecycleTracker.didFireImpression

  override val isAdapterReady: Boolean
    get() = readMediatorReadiness(logger, isDestroyed = { destroyed.get() }, isReady = { mediator.isAdReady() })

  /**
   * Reflects only whether the wrapper is destroyed; isAdapterReady is the getter that asks the
   * mediator.
   */
  override val isLatchedReady: Boolean
    get() = !destroyed.get()

  /**
   * The floor is wrapped in CloudXMediatorFloor only when params supply one; otherwise it is
   * passed as null.
   */
  override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
    return runMediatorLoad(
      isDestroyed = { destroyed.get() },
      loadThreadRequirement = { mediator.loadThreadRequirement },
      start = { onSuccess, onFailure ->
        mediator.listener = createMediatorListener(onSuccess = onSuccess, onFailure = onFailure)
        mediator.load(
          MediatorParamsFactory.createLoadParams(
            floor = params.floorRevenuePerImpressionUsd?.let { CloudXMediatorFloor(it) },
          ),
        )
      },
    ).also {
      // Any Failure result, from the listener or from runMediatorLoad itself, is recorded and
      // reported as a load error.
      if (it is CXResult.Failure) {
        recordError(it.error)
        adLifecycleTracker.trackLoadError(it.error)
      }
    }
  }

  override suspend fun show(activity: Activity, placement: String?, customData: String?) {
    // These are stored before the show starts, so impression, click and display-failure callbacks
    // fired during the show carry them.
    this.placement = placement
    this.customData = customData

    runMediatorShow(
      isDestroyed = { destroyed.get() },
      showThreadRequirement = { mediator.showThreadRequirement },
      show = { mediator.show(MediatorParamsFactory.createShowParams(activity, placement, customData)) },
    ).let { showResult ->
      if (showResult is CXResult.Failure) {
        // The display error is tracked with the loaded data updated to this call's placement. If
        // nothing has loaded, data holding only placement and customData is used instead.
        recordError(showResult.error)
        // emit Error event from the mediator show call failure
        val placementData = (loadedData?.copy(placement = placement, customData = customData)
          ?: MediatorAdLifecycleData(
            placement = placement,
            customData = customData,
            networkName = null,
            creativeId = null,
            revenueUsd = null,
            revenuePrecision = null,
          ))
        adLifecycleTracker.trackDisplayError(
          error = showResult.error,
          data = placementData,
        )
        // Without a loaded ad, the Error event carries a placeholder ad built from the format, ad
        // unit, placement and mediator name.
        val fallbackAd = loadedAd?.withPlacement(placement)
          ?: UnloadedErrorCloudXAd(adFormat = CloudXAdFormat.APP_OPEN, adUnitId = cloudXAdUnitId, placement = placement, mediatorName = mediatorName)
        emitEvent(AppOpenWrapperEvent.Error(fallbackAd, showResult.error))
      }
    }
  }

  /** Reports destruction to the lifecycle tracker with the loaded ad's data, if any,
   *  carrying the placement and custom data of the latest show call. */
  override fun trackDestroyed(reason: String) {
    // Passes null data when no ad has loaded.
    adLifecycleTracker.trackDestroyed(reason, loadedData?.copy(placement = placement, customData = customData))
  }
}
