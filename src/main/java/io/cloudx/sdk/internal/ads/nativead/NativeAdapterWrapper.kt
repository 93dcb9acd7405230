/*
 * Wraps a partner native ad adapter, turning its listener callbacks into lifecycle tracking calls
 * and a replayed event flow. The adapter is built at construction with a listener that records the
 * load time, deadline and extra info, reports impressions, clicks and errors to the lifecycle
 * tracker, and emits events on a main-thread scope. load subscribes to that flow before asking the
 * adapter to load, then returns the first loaded or error event as a result. Atomic expired and
 * destroyed flags decide which impressions and clicks count, and destroy runs its teardown only
 * once.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.RealizedRevenue
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.destroyOnMain
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.bid.bidDeadline
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.withWireErrorCodeFrom
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.withNativeAd
import io.cloudx.sdk.internal.withRealizedRevenue
import io.cloudx.sdk.internal.toRealizedRevenue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration

/**
 * Thin lifecycle wrapper around [CloudXNativeAdAdapter].
 *
 * The wrapper is a thin adapter pass-through: delegate & emit, don't decide.
 */
internal class NativeAdapterWrapper(
    ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    private val ttl: Duration = DEFAULT_BID_TTL,
    private val bidReceivedAtElapsedRealtime: Long? = null,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    createNativeAdapter: (CloudXNativeAdAdapterListener) -> CloudXNativeAdAdapter,
) : NativeWrapper {

    private val ad: CloudXAd = ad

    private val scope = ThreadUtils.createMainScope("NativeAdapterWrapper")
    /**
     * Replaying up to 16 events lets a collector that subscribes late, such as the one started in
     * load, still see a load or error event that was emitted before it began collecting.
     */
    private val _event = MutableSharedFlow<NativeWrapperEvent>(replay = 16)
    /**
     * Stays null until the first partner error and then holds the latest enriched error; it is set
     * only after the matching Error event has been emitted.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<NativeWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    @Volatile
    override var adQualityRequest: CloudXAdQualityRequest? = null

    @Volatile
    override var adQualityRevoker: ((String) -> Unit)? = null

    override var loadedNativeAd: CloudXNativeAd? = null
        private set

    @Volatile override var deadline: BidDeadline? = null
        private set

    @Volatile
    private var loadExtraInfo: Bundle? = null

    /**
     * The uptime instant the partner delivered the native ad to this wrapper
     * (`TimeProviderService.uptimeMillis()` at the `NativeAdLoaded` callback), or 0 if the ad
     * hasn't loaded.
     */
    @Volatile
    override var loadedAtUptimeMs: Long = 0L

    @Volatile
    private var realizedRevenue: RealizedRevenue? = null

    private fun createAdapterListener(): CloudXNativeAdAdapterListener = object : CloudXNativeAdAdapterListener {

        // Lets an impression that arrives before onNativeAdLoaded still be counted, but reported
        // to the tracker as one that came before the load.
        @Volatile
        var loadDelivered = false

        override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
            loadDelivered = true
            // The deadline is fixed at delivery from the bid receipt time and ttl; both billable
            // checks compare against it.
            deadline = bidDeadline(bidReceivedAtElapsedRealtime, ttl, timeProvider)
            loadExtraInfo = extraInfo.copyExtraInfo()
            loadedAtUptimeMs = timeProvider.uptimeMillis()
            // loadedNativeAd is assigned inside the main-scope coroutine, so currentAd() calls
            // made before that coroutine runs carry no native ad.
            scope.launch {
                loadedNativeAd = nativeAd
                _event.emit(NativeWrapperEvent.NativeAdLoaded(currentAd()))
            }
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            // Billability is checked before the once-only flag, so an impression rejected as
            // expired or destroyed does not use up that flag.
            if (!isImpressionBillable()) {
                return
            }
            // compareAndSet lets only the first billable impression through; any later one is
            // logged and dropped.
            if (!impressionTracked.compareAndSet(false, true)) {
                logger.d("Ignoring a repeated impression for an ad that already impressed")
                return
            }

            if (!loadDelivered) {
                adLifecycleTracker.trackImpressionBeforeLoad()
            }

            val effectiveExtraInfo = effectiveExtraInfo(extraInfo)
            adLifecycleTracker.trackImpression(
                extraInfo = effectiveExtraInfo,
            )
            // Revenue is stored before the coroutine starts, so both the Impression and the
            // RevenuePaid events built from currentAd() carry it.
            realizedRevenue = effectiveExtraInfo.toRealizedRevenue()

            scope.launch {
                val currentAd = currentAd()
                _event.emit(NativeWrapperEvent.Impression(currentAd))
                _event.emit(NativeWrapperEvent.RevenuePaid(currentAd))
            }
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            if (!isClickBillable()) {
                return
            }
            adLifecycleTracker.trackClick(
                extraInfo = effectiveExtraInfo(extraInfo),
            )
            scope.launch {
                _event.emit(NativeWrapperEvent.Click(currentAd()))
            }
        }

        override fun onAdClosed(extraInfo: Bundle?) {
            // Closing is only recorded and reported; it does not affect whether later impressions
            // or clicks are billable.
            closed.set(true)
            scope.launch { _event.emit(NativeWrapperEvent.Closed(currentAd())) }
        }

        // The error is tracked right away, while the Error event and lastErrorEvent follow on the
        // main scope.
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            // Add wire failure code metadata from the partner's extra info
            val enrichedError = error.withWireErrorCodeFrom(extraInfo)
            adLifecycleTracker.trackError(enrichedError)
            scope.launch {
                _event.emit(NativeWrapperEvent.Error(currentAd(), enrichedError))
                _lastErrorEvent.value = enrichedError
            }
        }

        override fun onAdExpired(extraInfo: Bundle?) {
            // Once set, further impressions are rejected, and clicks are rejected until an
            // impression has been tracked.
            expired.set(true)
            scope.launch { _event.emit(NativeWrapperEvent.Expired(currentAd())) }
        }
    }

    private val nativeAdapter: CloudXNativeAdAdapter = createNativeAdapter(createAdapterListener())
    private val impressionTracked = AtomicBoolean(false)
    private val logger = CXLogger.forComponent("NativeAdapterWrapper")

    /**
     * Builds a fresh snapshot on each call from the base ad, the loaded native ad and the realized
     * revenue, whichever of these are set at that moment.
     */
    private fun currentAd(): CloudXAd = ad.withNativeAd(loadedNativeAd).withRealizedRevenue(realizedRevenue)

    /**
     * Combines the extra info saved at load with the extra info of the current event; either may
     * be null.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? = loadExtraInfo.mergeEventExtraInfo(eventExtraInfo)

    /**
     * After a tracked impression, a click counts even if the partner expired or the deadline
     * passed; before one, both must still be valid. Destroy blocks clicks in either case.
     */
    private fun isClickBillable(): Boolean {
        return !destroyed.get() &&
            (impressionTracked.get() || (!expired.get() && !(deadline?.isExpired() ?: false)))
    }

    /**
     * A null deadline, meaning the ad has not loaded, counts as not expired, so only the destroyed
     * and expired flags can block the impression.
     */
    private fun isImpressionBillable(): Boolean {
        return !destroyed.get() &&
            !expired.get() &&
            !(deadline?.isExpired() ?: false)
    }

    override val currentAdSnapshot: CloudXAd
        get() = currentAd()

    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression

    override val isTransferable: Boolean get() = transferable

    // region lifecycle

    private val expired = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val destroyed = AtomicBoolean(false)

    override val isPartnerExpired: Boolean get() = expired.get()
    override val isPartnerClosed: Boolean get() = closed.get()
    override val isDestroyed: Boolean get() = destroyed.get()

    // endregion

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // The collector is started before the adapter load is dispatched, so a callback that fires
        // at once is not missed, with replay as a backstop.
        val evtJob = scope.async {
            event.first { it is NativeWrapperEvent.NativeAdLoaded || it is NativeWrapperEvent.Error }
        }

        dispatchAdapterOperation(nativeAdapter.loadThreadRequirement) {
            nativeAdapter.load(
                AdapterParamsFactory.createLoadParams(),
            )
        }

        // The else branch cannot be reached while the filter above admits only the two event
        // types.
        return when (val evt = evtJob.await()) {
            is NativeWrapperEvent.Error -> evt.error.toFailure()
            is NativeWrapperEvent.NativeAdLoaded -> evt.ad.toSuccess()
            else -> error("Unexpected native load event: $evt")
        }
    }

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    /**
     * Always returns null.
     */
    override val viewContext: Context? get() = null

    override fun destroy() {
        // getAndSet makes every call after the first a no-op, so the adapter is never torn down
        // twice.
        if (destroyed.getAndSet(true)) {
            return
        }
        // Marking the ad expired also makes isPartnerExpired report true after destroy.
        expired.set(true)
        // Cancelling the scope drops any event emissions still waiting to run, so no events are
        // emitted after destroy.
        scope.cancel()
        destroyOnMain(nativeAdapter)
    }
}
