/*
 * Wraps an interstitial adapter built from a listener factory, turning its callbacks into a stream
 * of wrapper events and a suspendable load result. load subscribes to the stream for the first
 * Load or Error before asking the adapter to load, then races that against the network start gate
 * refusing the request. Listener callbacks record load extra info, realized revenue and
 * placement-tagged ad snapshots, and forward clicks, impressions and errors to the lifecycle
 * tracker. show returns early with a reported error when freshness rejects the ad, and otherwise
 * calls the adapter; destroy acts once, closing the gate, cancelling the main scope and destroying
 * the adapter.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.RealizedRevenue
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.closeOnCancellation
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.destroyOnMain
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.telemetry.withWireErrorCodeFrom
import io.cloudx.sdk.internal.toRealizedRevenue
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.withRealizedRevenue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.selects.select

internal class InterstitialAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    // Bid deadline and freshness of the loaded ad; checked at show().
    private val freshness: FullscreenAdFreshness = FullscreenAdFreshness(),
    private val networkRequestStartGate: NetworkRequestStartGate = NetworkRequestStartGate(),
    createInterstitialAdapter: (CloudXInterstitialAdapterListener) -> CloudXInterstitialAdapter,
) : InterstitialWrapper {

    override val deadline: BidDeadline? get() = freshness.deadline
    override val isTransferable: Boolean get() = transferable

    @Volatile
    override var adQualityRevoker: ((String) -> Unit)? = null

    @Volatile
    override var adQualityRequest: CloudXAdQualityRequest? = null

    override fun setBidDeadlineEnforcement(enforced: (() -> Boolean)?) {
        freshness.setEnforcement(enforced)
    }

    private val scope = ThreadUtils.createMainScope("InterstitialAdapterWrapper")
    private val logger = CXLogger.forAdUnit("InterstitialAdapterWrapper", ad.adUnitId)

    // Event stream: Load, Show, Hide, Click, Impression, RevenuePaid and Error signals.
    private val _event = MutableSharedFlow<InterstitialWrapperEvent>(extraBufferCapacity = 64)
    override val event: SharedFlow<InterstitialWrapperEvent> = _event

    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Built once during construction; the listener passed in routes every adapter callback back
     * into this wrapper's state and event stream.
     */
    private val interstitialAdapter: CloudXInterstitialAdapter = createInterstitialAdapter(createAdapterListener())

    private val destroyed = AtomicBoolean(false)

    override val isDestroyed: Boolean get() = destroyed.get()

    // `isAdapterReady` combines the freshness check with the adapter's own readiness,
    // `isLatchedReady` relies on this wrapper's freshness latch only.
    override val isAdapterReady: Boolean get() = !freshness.blocksShow() && interstitialAdapter.isAdReady()
    /**
     * Unlike isAdapterReady this never queries the adapter: it needs the wrapper not destroyed, a
     * deadline present, and freshness not blocking show.
     */
    override val isLatchedReady: Boolean get() = !destroyed.get() && freshness.deadline != null && !freshness.blocksShow()

    override val viewContext: Context? = null

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // UNDISPATCHED runs the block at once until it suspends inside collection, so the
        // subscription exists before adapter.load; a Load emitted synchronously by the adapter
        // would otherwise reach no collector and load would never resume.
        val evtJob = scope.async(start = CoroutineStart.UNDISPATCHED) {
            event.first { it is InterstitialWrapperEvent.Load || it is InterstitialWrapperEvent.Error }
        }
        // If the caller's job is cancelled mid-load, the gate is closed; the handle is disposed in
        // finally so a normal return leaves no registration behind.
        val loadGateHandle = networkRequestStartGate.closeOnCancellation(coroutineContext.job)
        return try {
            // Runs the call on whatever thread the adapter declares through loadThreadRequirement.
            dispatchAdapterOperation(interstitialAdapter.loadThreadRequirement) {
                interstitialAdapter.load(
                    AdapterParamsFactory.createLoadParams(networkRequestStartGate::tryStart),
                )
            }
            select {
                networkRequestStartGate.deniedStart.onAwait { it.toFailure() }
                evtJob.onAwait { terminalEvent ->
                    when (terminalEvent) {
                        is InterstitialWrapperEvent.Load -> terminalEvent.ad.toSuccess()
                        is InterstitialWrapperEvent.Error -> terminalEvent.error.toFailure()
                        else -> error("Unexpected interstitial load event: $terminalEvent")
                    }
                }
            }
        } finally {
            loadGateHandle.dispose()
            // Runs on success, failure and cancellation alike, so the gate is closed once load has
            // returned.
            networkRequestStartGate.close()
        }
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // Stored before the freshness check so an expired-show error and later click and
        // impression callbacks carry this placement and custom data.
        this.placement = placement
        this.customData = customData

        freshness.rejectShowIfExpired()?.let { showError ->
            reportShowFailure(showError)
            return
        }

        dispatchAdapterOperation(interstitialAdapter.showThreadRequirement) {
            interstitialAdapter.show(
                params = AdapterParamsFactory.createShowParams(activity),
            )
        }
    }

    override fun destroy() {
        // getAndSet makes every call after the first return immediately.
        if (destroyed.getAndSet(true)) return
        networkRequestStartGate.close()
        // Also cancels a pending load's event waiter, since it was started in this scope.
        scope.cancel()
        destroyOnMain(interstitialAdapter)
    }

    private fun createAdapterListener() = object : CloudXInterstitialAdapterListener {

        override fun onAdLoaded(extraInfo: Bundle?) {
            // Marked before Load is emitted so freshness already holds the loaded state when load
            // resumes with its result.
            freshness.markLoaded()
            // A copy is kept as the base that later event extra info is merged over.
            loadExtraInfo = extraInfo.copyExtraInfo()
            emitEvent(InterstitialWrapperEvent.Load(currentAd()))
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            emitEvent(InterstitialWrapperEvent.Show(currentAd()))
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            emitEvent(InterstitialWrapperEvent.Hide(currentAd()))
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            // Clicks and impressions are ignored after destroy; displayed, hidden and error
            // callbacks are not guarded this way.
            if (destroyed.get()) return
            adLifecycleTracker.trackClick(
                placement = placement,
                customData = customData,
                extraInfo = effectiveExtraInfo(extraInfo),
            )
            emitEvent(InterstitialWrapperEvent.Click(currentAd()))
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            if (destroyed.get()) return
            val effectiveExtraInfo = effectiveExtraInfo(extraInfo)
            adLifecycleTracker.trackImpression(
                placement = placement,
                customData = customData,
                extraInfo = effectiveExtraInfo,
            )
            // Derived from the merged load and event info and set before the snapshot below, so
            // Impression and RevenuePaid share one ad carrying this revenue.
            realizedRevenue = effectiveExtraInfo.toRealizedRevenue()
            val shownAd = currentAd()
            emitEvent(InterstitialWrapperEvent.Impression(shownAd))
            emitEvent(InterstitialWrapperEvent.RevenuePaid(shownAd))
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            // The error is rebuilt with a wire error code taken from the callback's extra info
            // before being tracked and emitted.
            val wireError = error.withWireErrorCodeFrom(extraInfo)
            adLifecycleTracker.trackError(wireError)

            // Emit the error stream event.
            emitEvent(InterstitialWrapperEvent.Error(ad = currentAd(), error = wireError))
            // Keeps the latest error readable by callers that were not collecting the event stream
            // when it was emitted.
            _lastErrorEvent.value = wireError
        }
    }

    // Realized revenue reported with the impression callback.
    @Volatile
    private var realizedRevenue: RealizedRevenue? = null

    @Volatile
    private var loadExtraInfo: Bundle? = null
    private var placement: String? = null
    private var customData: String? = null

    /**
     * Rebuilt on every call, so each snapshot reflects the placement and revenue current at that
     * moment.
     */
    private fun currentAd(): CloudXAd = ad
        .withPlacement(placement)
        .withRealizedRevenue(realizedRevenue)

    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? {
        // Before onAdLoaded, loadExtraInfo is null and the result rests on the event's own info
        // alone.
        return loadExtraInfo.mergeEventExtraInfo(eventExtraInfo)
    }

    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression
    override val didStartNetworkRequest: Boolean get() = networkRequestStartGate.didStart
    override val currentAdSnapshot: CloudXAd get() = currentAd()

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    private fun emitEvent(event: InterstitialWrapperEvent) {
        // tryEmit fails only when the 64-slot extra buffer is full behind a slow collector; the
        // event is then dropped and only logged.
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    // Show on an expired ad is a no-op for the adapter: it is never invoked. The failure is
    // reported through the same tracker, Error event and lastErrorEvent path as other errors.
    private fun reportShowFailure(error: CloudXError) {
        logger.w("show() rejected: ad expired")
        // Tracked as a plain error, without the wire error code step applied to adapter errors.
        adLifecycleTracker.trackError(error)
        emitEvent(InterstitialWrapperEvent.Error(ad = currentAd(), error = error))
        _lastErrorEvent.value = error
    }
}
