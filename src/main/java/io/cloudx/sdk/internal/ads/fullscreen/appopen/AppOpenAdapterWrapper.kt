/*
 * Wraps an app-open network adapter so the SDK gets its load result from a suspend call and its
 * lifecycle callbacks as one shared event stream. The adapter's listener turns each callback into
 * a wrapper event, reports errors, clicks and impressions to the lifecycle tracker, and keeps load
 * extra info and revenue that later ad snapshots carry. `load` waits on that same stream for the
 * first Load or Error event, so the listener and `load` meet only through `_event`. Freshness
 * state gates showing and readiness, and `destroy` is a one-time switch after which clicks and
 * impressions are no longer tracked.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.RealizedRevenue
import io.cloudx.sdk.internal.toRealizedRevenue
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.withRealizedRevenue
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.destroyOnMain
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.telemetry.withWireErrorCodeFrom
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import java.util.concurrent.atomic.AtomicBoolean

/**
 * [AppOpenWrapper] backed by a [CloudXAppOpenAdapter].
 *
 * Adapter callbacks from [CloudXAppOpenAdapterListener] are re-emitted as
 * [AppOpenWrapperEvent]s (Load/Error/Show/Impression/Click/Hide/RevenuePaid).
 * [viewContext] is always `null`. The wrapper cancels its own [scope] in [destroy].
 */
internal class AppOpenAdapterWrapper(
  private val ad: CloudXAd,
  private val adLifecycleTracker: AdLifecycleTracker,
  override val bidPayload: String,
  private val transferable: Boolean = false,
  private val freshness: FullscreenAdFreshness = FullscreenAdFreshness(),
  createAppOpenAdapter: (CloudXAppOpenAdapterListener) -> CloudXAppOpenAdapter,
) : AppOpenWrapper {

  @Volatile
  override var adQualityRequest: CloudXAdQualityRequest? = null

  @Volatile
  override var adQualityRevoker: ((String) -> Unit)? = null

  /**
   * Used only for `load`'s waiting job. Cancelling it in `destroy` cancels a pending wait, so
   * `await` in `load` throws cancellation instead of returning a result.
   */
  private val scope = ThreadUtils.createMainScope("AppOpenAdapterWrapper")

  private val logger =
    CXLogger.forAdUnit("AppOpenAdapterWrapper", ad.adUnitId)

  /**
   * With no replay, a collector sees only events emitted after it subscribes. The extra buffer
   * lets `tryEmit` succeed without suspending until 64 events are pending for a slow collector.
   */
  private val _event =
    MutableSharedFlow<AppOpenWrapperEvent>(replay = 0, extraBufferCapacity = 64)

  private val _lastErrorEvent: MutableStateFlow<CloudXError?> = MutableStateFlow(null)

  override val event: SharedFlow<AppOpenWrapperEvent> = _event

  /**
   * Extra info captured on load. Each click or impression merges its own event bundle on top of it
   * before tracking.
   */
  @Volatile
  private var loadExtraInfo: Bundle? = null

  override val lastErrorEvent: StateFlow<CloudXError?> =
    _lastErrorEvent

  /** Set in [show]; forwarded to [AdLifecycleTracker] and attached to emitted ads. */
  private var placement: String? = null

  /** Set in [show]; forwarded to [AdLifecycleTracker] on trackable events. */
  private var customData: String? = null

  /**
   * Revenue surfaced by the adapter via [CloudXAppOpenAdapterListener.onAdImpression]'s
   * `extraInfo` bundle. Applied to the ad on subsequent snapshots; a `RevenuePaid` event
   * follows every impression.
   */
  @Volatile
  private var realizedRevenue: RealizedRevenue? = null

  /**
   * Builds a fresh snapshot on every call. Before `show`, the placement is null, and before an
   * impression, the revenue is null.
   */
  private fun currentAd(): CloudXAd =
    ad.withPlacement(placement).withRealizedRevenue(realizedRevenue)

  private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
    loadExtraInfo.mergeEventExtraInfo(eventExtraInfo)

  private val appOpenAdapter: CloudXAppOpenAdapter = createAppOpenAdapter(
    object : CloudXAppOpenAdapterListener {

      override fun onAdLoaded(extraInfo: Bundle?) {
        // Freshness is marked before Load is emitted, so anything reacting to Load already sees
        // the ad as loaded.
        freshness.markLoaded()
        loadExtraInfo = extraInfo.copyExtraInfo()
        emitEvent(AppOpenWrapperEvent.Load(currentAd()))
      }

      override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
        // The error is enriched before it is tracked, emitted and stored, so all three see the
        // same value. The stored last error is updated after the emit, so a collector may still
        // read the previous one while handling this event.
        val enrichedError = error.withWireErrorCodeFrom(extraInfo)
        adLifecycleTracker.trackError(enrichedError)
        emitEvent(AppOpenWrapperEvent.Error(currentAd(), enrichedError))
        _lastErrorEvent.value = enrichedError
      }

      override fun onAdDisplayed(extraInfo: Bundle?) {
        emitEvent(AppOpenWrapperEvent.Show(currentAd()))
      }

      override fun onAdHidden(extraInfo: Bundle?) {
        emitEvent(AppOpenWrapperEvent.Hide(currentAd()))
      }

      override fun onAdClicked(extraInfo: Bundle?) {
        // After `destroy`, clicks and impressions are dropped entirely, while the other callbacks
        // still emit events.
        if (destroyed.get()) return
        adLifecycleTracker.trackClick(placement, customData, effectiveExtraInfo(extraInfo))
        emitEvent(AppOpenWrapperEvent.Click(currentAd()))
      }

      override fun onAdImpression(extraInfo: Bundle?) {
        if (destroyed.get()) return
        val mergedExtraInfo = effectiveExtraInfo(extraInfo)
        adLifecycleTracker.trackImpression(placement, customData, mergedExtraInfo)
        // Revenue is stored before the snapshot is taken, so Impression and RevenuePaid carry the
        // same ad with revenue applied, and every later snapshot keeps it.
        realizedRevenue = mergedExtraInfo.toRealizedRevenue()
        val impressionAd = currentAd()
        emitEvent(AppOpenWrapperEvent.Impression(impressionAd))
        emitEvent(AppOpenWrapperEvent.RevenuePaid(impressionAd))
      }
    },
  )

  private val destroyed = AtomicBoolean(false)

  private fun emitEvent(event: AppOpenWrapperEvent) {
    // `tryEmit` returns false only when collectors exist and the buffer is full. The event is then
    // lost, and only a log line records it.
    if (!_event.tryEmit(event)) {
      logger.e("Failed to emit event: ${event::class.simpleName}")
    }
  }

  /**
   * Expired ads are rejected up front and reported as an error; otherwise the adapter's show
   * runs on the thread it requires.
   */
  override suspend fun show(activity: Activity, placement: String?, customData: String?) {
    // Stored before the expiry check, so an expired-ad error also reports with this placement and
    // custom data.
    this.placement = placement
    this.customData = customData
    // A non-null error means the ad is too old to show, and the adapter is never asked to show it.
    freshness.rejectShowIfExpired()?.let { error ->
      reportShowFailure(error)
      return
    }
    dispatchAdapterOperation(appOpenAdapter.showThreadRequirement) {
      appOpenAdapter.show(AdapterParamsFactory.createShowParams(activity))
    }
  }

  private fun reportShowFailure(error: CloudXError) {
    logger.w("show() rejected: ad expired")
    adLifecycleTracker.trackError(error)
    emitEvent(AppOpenWrapperEvent.Error(currentAd(), error))
    _lastErrorEvent.value = error
  }

  override fun setBidDeadlineEnforcement(enforced: (() -> Boolean)?) {
    freshness.setEnforcement(enforced)
  }

  override fun trackDestroyed(reason: String) {
    adLifecycleTracker.trackDestroyed(reason)
  }

  override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
    // Starting UNDISPATCHED subscribes to `event` before the adapter load is dispatched. Because
    // there is no replay, a Load or Error emitted synchronously inside `load` would otherwise be
    // missed and the await would hang.
    val evtJob = scope.async(start = CoroutineStart.UNDISPATCHED) {
      event.first { it is AppOpenWrapperEvent.Load || it is AppOpenWrapperEvent.Error }
    }
    val adapterLoadParams = AdapterParamsFactory.createLoadParams()
    dispatchAdapterOperation(appOpenAdapter.loadThreadRequirement) {
      appOpenAdapter.load(adapterLoadParams)
    }

    // The `first` predicate only lets Load or Error through, so the `else` branch cannot be
    // reached from this filter.
    return when (val loadEvent = evtJob.await()) {
      is AppOpenWrapperEvent.Load -> loadEvent.ad.toSuccess()
      is AppOpenWrapperEvent.Error -> loadEvent.error.toFailure()
      else -> error("Unexpected app-open load event: $loadEvent")
    }
  }

  override fun destroy() {
    // `compareAndSet` makes repeated calls no-ops, so the scope and adapter are torn down at most
    // once.
    if (!destroyed.compareAndSet(false, true)) return
    scope.cancel()
    destroyOnMain(appOpenAdapter)
  }

  override val isDestroyed: Boolean
    get() = destroyed.get()

  override val didFireImpression: Boolean
    get() = adLifecycleTracker.didFireImpression

  /**
   * Needs both the freshness check and the adapter's own readiness.
   */
  override val isAdapterReady: Boolean
    get() = !freshness.blocksShow() && appOpenAdapter.isAdReady()

  /**
   * Does not ask the adapter. It requires not destroyed, a deadline already set, and freshness not
   * blocking show.
   */
  override val isLatchedReady: Boolean
    get() = !destroyed.get() && freshness.deadline != null && !freshness.blocksShow()

  override val isTransferable: Boolean
    get() = transferable

  override val deadline: BidDeadline?
    get() = freshness.deadline

  override val currentAdSnapshot: CloudXAd
    get() = currentAd()

  /**
   * Full-screen ads expose no view, so this is always null.
   */
  override val viewContext: Context?
    get() = null
}
