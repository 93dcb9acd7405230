package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewForegroundListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.RealizedRevenue
import io.cloudx.sdk.internal.toRealizedRevenue
import io.cloudx.sdk.internal.withRealizedRevenue
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.closeOnCancellation
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.bid.bidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.withWireErrorCodeFrom
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

// Adapters implementing CloudXAdViewForegroundListener get their attach, visibility,
// rendering and teardown work serialized on the wrapper's SerialLifecycleExecutor;
// for other adapters that work runs directly or on the main thread.
//
// Visibility callbacks carry a generation number: suspendRendering() and destroy() bump it,
// so a queued onVisibleInAdViewContainer() from an older generation is dropped.
internal class AdViewAdapterWrapper(
    internal val ad: CloudXAd,
    private val customData: String?,
    private val adLifecycleTracker: AdLifecycleTracker,

    override val bidPayload: String,

    @Volatile
    private var adViewContainer: CXAdViewContainer,
    override val suspendsRefreshWhileDisplayed: Boolean = false,
    private val transferable: Boolean = false,
    private val networkRequestStartGate: NetworkRequestStartGate = NetworkRequestStartGate(),
    createBannerAdapter: (CloudXAdViewAdapterListener) -> CloudXAdViewAdapter,
    private val timeProvider: TimeProviderService = TimeProviderService(),

    // Runs lifecycle tasks; defaults to the main thread.
    lifecycleDispatch: (() -> Unit) -> Unit = ThreadUtils::runOnMain,

    // Bid TTL and receive time, used to compute this wrapper's BidDeadline.
    private val ttl: Duration = DEFAULT_BID_TTL,
    private val bidReceivedAtElapsedRealtime: Long? = null,
) : AdViewWrapper {
    private val logger = CXLogger.forComponent("AdViewAdapterWrapper")
    private val scope = ThreadUtils.createMainScope("AdViewAdapterWrapper")

    internal val _event = MutableSharedFlow<AdViewWrapperEvent>(replay = 4)
    override val event: SharedFlow<AdViewWrapperEvent> = _event.asSharedFlow()

    internal val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent.asStateFlow()

    // Guards suspended, visibilityGeneration and pendingVisibleGeneration.
    internal val renderingStateLock = Any()

    private val lifecycleExecutor = SerialLifecycleExecutor(lifecycleDispatch) {
        logger.e("Banner lifecycle task failed", it)
    }
    private val destroyed = AtomicBoolean(false)

    /**
     * Computed lazily on first read from the bid receive time and TTL.
     */
    override val deadline: BidDeadline by lazy {
        bidDeadline(bidReceivedAtElapsedRealtime, ttl, timeProvider)
    }

    private val bannerAdapter: CloudXAdViewAdapter

    init {
        bannerAdapter = createBannerAdapter(createAdapterListener())
    }

    @Volatile
    override var adQualityRequest: CloudXAdQualityRequest? = null

    @Volatile
    override var adQualityRevoker: ((reason: String) -> Unit)? = null

    @Volatile
    private var realizedRevenue: RealizedRevenue? = null

    private var visibilityGeneration = 0L
    private var pendingVisibleGeneration: Long? = null

    @Volatile
    private var loadedView: View? = null

    @Volatile
    internal var pendingAttach = false

    @Volatile
    private var attachedView: View? = null

    @Volatile
    private var loadExtraInfo: Bundle? = null
    internal var suspended = false

    @Volatile
    override var loadedAtUptimeMs: Long = 0L
        private set

    @Volatile
    private var refreshSuspensionListener: ((Boolean) -> Unit)? = null

    /**
     * Adds the loaded view to the container and notifies the adapter.
     * If the view has not loaded yet, the attach is deferred via pendingAttach.
     */
    private fun attachToAdViewContainerOnMain() {
        if (destroyed.get()) return

        val loaded = loadedView ?: run {
            pendingAttach = true
            return
        }

        if (attachedView != null) return

        attachedView = loaded

        //  Guard against destroy() having run between the destroyed check above and
        //    attachedView assignment — roll back attachedView and return without
        //    notifying the adapter.
        if (destroyed.get()) {
            attachedView = null
            return
        }

        adViewContainer.onAdd(loaded)

        //  Guard against destroy() racing inside onAdd — remove the view again to avoid a leak.
        if (destroyed.get()) {
            attachedView = null
            adViewContainer.onRemove(loaded)
            return
        }

        // Pending visible generation captured under renderingStateLock; the notify itself
        // runs after the lock is released.
        var pendingToNotify: Long? = null

        try {
            bannerAdapter.onAttachedToAdViewContainer()
        } catch (t: Exception) {
            logger.e("onAttachedToAdViewContainer failed", t)
        }

        // The notify runs only when the generation is still current AND the wrapper is not
        // currently suspended.
        synchronized(renderingStateLock) {
            pendingToNotify = pendingVisibleGeneration
                ?.takeIf { !suspended && it == visibilityGeneration }
            pendingVisibleGeneration = null
        }
        // Called outside the lock so an adapter callback that re-enters the wrapper cannot
        // deadlock on renderingStateLock.
        pendingToNotify?.let(::notifyVisibleInAdViewContainer)
    }

    private fun createAdapterListener() = object : CloudXAdViewAdapterListener {
        @Volatile
        private var loadDelivered = false

        override fun onAdLoaded(view: View, extraInfo: Bundle?) {
            if (destroyed.get()) return

            loadDelivered = true
            loadExtraInfo = extraInfo.copyExtraInfo()
            loadedAtUptimeMs = timeProvider.uptimeMillis()

            loadedView = view

            //  Guard against destroy() having run between the top-of-function destroyed
            //    check and loadedView assignment — roll back loadedView.
            if (destroyed.get()) {
                if (loadedView === view) loadedView = null
                return
            }

            // Runs on the main scope so WebView.onPause() and the replayed attach touch the view
            // on the main thread.
            scope.launch {
                // Check suspended under lock, then apply WebView pause on main.
                val wasSuspended = synchronized(renderingStateLock) { suspended }
                // A banner that loads while rendering is suspended starts paused.
                if (wasSuspended && view is WebView) {
                    view.onPause()
                }

                // If attachToAdViewContainer() was called before this adapter callback, replay
                // the deferred attach now that loadedView is assigned.
                if (pendingAttach) {
                    pendingAttach = false
                    attachToAdViewContainer()
                }

                // Load is emitted only after the replayed attach, so a load() waiter resumes with
                // the view already attached when attach was requested first.
                _event.emit(AdViewWrapperEvent.Load(ad))
            }
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            // Error is tracked even after destroy(), and the Error event is emitted before
            // lastErrorEvent is updated.
            val classifiedError = error.withWireErrorCodeFrom(extraInfo)
            //  No destroyed gate here.
            adLifecycleTracker.trackError(classifiedError)

            // Emit Error, then record it as the last error. Tracking is handled above.
            scope.launch {
                _event.emit(AdViewWrapperEvent.Error(ad, classifiedError))
                _lastErrorEvent.value = classifiedError
            }
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            if (destroyed.get()) return

            // An impression arriving before onAdLoaded is tracked as an impression before load in
            // addition to the normal impression.
            if (!loadDelivered) {
                adLifecycleTracker.trackImpressionBeforeLoad(ad.placement, customData)
            }
            val trackingExtras = effectiveExtraInfo(extraInfo)
            adLifecycleTracker.trackImpression(ad.placement, customData, trackingExtras)
            // Capture realized revenue on this listener thread and reuse it for the impression
            // and revenue events.
            realizedRevenue = trackingExtras.toRealizedRevenue()
            val deliveredAd = deliveredAd()

            // Emit Impression, then RevenuePaid
            scope.launch {
                _event.emit(AdViewWrapperEvent.Impression(deliveredAd))
                _event.emit(AdViewWrapperEvent.RevenuePaid(deliveredAd))
            }
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            if (destroyed.get()) return

            adLifecycleTracker.trackClick(
                ad.placement,
                customData,
                effectiveExtraInfo(extraInfo)
            )

            // Emit Click
            scope.launch { _event.emit(AdViewWrapperEvent.Click(deliveredAd())) }
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            // Switched to the main thread so refreshSuspensionListener always runs there, whatever
            // thread the adapter reports from.
            ThreadUtils.runOnMain {
                if (destroyed.get()) return@runOnMain
                refreshSuspensionListener?.invoke(true)

                scope.launch {
                    _event.emit(AdViewWrapperEvent.Show(ad))
                }
            }
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            ThreadUtils.runOnMain {
                if (destroyed.get()) return@runOnMain
                refreshSuspensionListener?.invoke(false)

                scope.launch {
                    _event.emit(AdViewWrapperEvent.Hide(deliveredAd()))
                }
            }
        }

        override fun onAdCollapsed(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(AdViewWrapperEvent.Collapsed(deliveredAd()))
            }
        }

        override fun onAdExpanded(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(AdViewWrapperEvent.Expanded(deliveredAd()))
            }
        }
    }

    /**
     * Merges the extras delivered at load time with the extras of the current event.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        loadExtraInfo.mergeEventExtraInfo(eventExtraInfo)

    private fun deliveredAd(): CloudXAd = ad.withRealizedRevenue(realizedRevenue)

    override fun onVisibleInAdViewContainer() {
        if (bannerAdapter !is CloudXAdViewForegroundListener) return

        val generation: Long? = synchronized(renderingStateLock) {
            if (destroyed.get() || suspended) null else visibilityGeneration
        }
        generation?.let {
            lifecycleExecutor.execute {
                // Re-checked inside the serialized task because suspendRendering() or destroy()
                // may have bumped the generation after this call was queued.
                val deliver = synchronized(renderingStateLock) {
                    if (destroyed.get() || suspended || it != visibilityGeneration) return@synchronized false
                    // The view is not attached yet, so the generation is parked;
                    // attachToAdViewContainerOnMain() delivers it once attach completes, provided
                    // it is still current.
                    if (attachedView == null) {
                        pendingVisibleGeneration = it
                        return@synchronized false
                    }
                    pendingVisibleGeneration = null
                    true
                }
                if (deliver) notifyVisibleInAdViewContainer(it)
            }
        }
    }

    /** Guards against suspended/destroyed/stale generation before notifying the adapter. */
    private fun notifyVisibleInAdViewContainer(generation: Long) {
        // Checked once more right before the adapter call, since the state may change between
        // queueing and delivery.
        val shouldNotify = synchronized(renderingStateLock) {
            !destroyed.get() && !suspended && generation == visibilityGeneration
        }
        if (!shouldNotify) return
        try {
            (bannerAdapter as? CloudXAdViewForegroundListener)?.onVisibleInAdViewContainer()
        } catch (t: Exception) {
            logger.e("onVisibleInAdViewContainer failed", t)
        }
    }

    override fun attachToAdViewContainer() {
        // Foreground-listener adapters queue attach on the serial executor so it runs after any
        // onVisibleInAdViewContainer() queued earlier.
        if (bannerAdapter is CloudXAdViewForegroundListener) {
            // Dispatch to lifecycleExecutor so this runs AFTER any pending
            // onVisibleInAdViewContainer() that was called earlier.
            lifecycleExecutor.execute { attachToAdViewContainerOnMain() }
        } else {
            attachToAdViewContainerOnMain()
        }
    }

    override fun destroy() {
        // Enforce exactly-once destroy
        if (destroyed.getAndSet(true)) return
        networkRequestStartGate.close()

        // Bump the generation so queued visible callbacks cannot fire.
        synchronized(renderingStateLock) {
            visibilityGeneration += 1
            pendingVisibleGeneration = null
        }

        // cancel main scope — stop coroutines.
        scope.cancel()
        // Adapters without the foreground listener are torn down on the main thread directly; view
        // references are cleared here at once so a racing attach sees no loaded view.
        if (bannerAdapter !is CloudXAdViewForegroundListener) {
            refreshSuspensionListener = null
            val attached = attachedView
            attachedView = null
            loadedView = null
            ThreadUtils.runOnMain {
                try {
                    bannerAdapter.destroy()
                } catch (t: Throwable) {
                    logger.e("Banner adapter teardown failed", t)
                }
                if (attached != null) {
                    adViewContainer.onRemove(attached)
                }
            }
            return
        }

        // Teardown is queued behind earlier lifecycle tasks, so an attach queued before destroy()
        // has finished before the view is removed.
        lifecycleExecutor.execute {
            refreshSuspensionListener = null
            try {
                bannerAdapter.destroy()
            } catch (t: Throwable) {
                logger.e("Banner adapter teardown failed", t)
            }
            val attached = attachedView
            attachedView = null
            loadedView = null
            if (attached != null) {
                adViewContainer.onRemove(attached)
            }
        }
    }

    /**
     * Rebinds the container used for later attach and detach.
     * Does NOT reset the suspended flag.
     */
    override fun rebindAdViewContainer(container: CXAdViewContainer) {
        // Only later attach and detach calls use the new container; a view already attached stays
        // in the old one until onRemove goes to the new container.
        adViewContainer = container
    }

    override fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?) {
        refreshSuspensionListener = listener
    }

    override fun suspendRendering() {
        // Apply WebView lifecycle (onPause) and hide the view in a lifecycle task.
        val didSuspend = synchronized(renderingStateLock) {
            if (destroyed.get() || suspended) {
                false
            } else {
                suspended = true
                // Suspending bumps the generation, so a visible callback queued before the suspend
                // is dropped; resumeRendering() does not bump it back, and a new
                // onVisibleInAdViewContainer() is needed after resume.
                visibilityGeneration += 1
                pendingVisibleGeneration = null
                true
            }
        }
        if (!didSuspend) return

        val task = {
            val loaded = loadedView
            if (loaded != null) {
                (loaded as? WebView)?.onPause()
                // Hide the view while it is attached to a window.
                if (loaded.isAttachedToWindow) {
                    loaded.visibility = View.INVISIBLE
                }
                // The view is removed from the container only when this wrapper attached it;
                // attachedView is cleared so a later attach can add it again.
                if (attachedView != null) {
                    attachedView = null
                    adViewContainer.onRemove(loaded)
                }
            }
        }
        if (bannerAdapter is CloudXAdViewForegroundListener) {
            lifecycleExecutor.execute(task)
        } else {
            ThreadUtils.runOnMain(task)
        }
    }

    override fun resumeRendering() {
        // Apply WebView lifecycle (onResume) and show the view in a lifecycle task.
        val didResume = synchronized(renderingStateLock) {
            // Resume is a no-op unless rendering is currently suspended, so unpaired resume calls
            // do not call WebView.onResume().
            if (destroyed.get() || !suspended) {
                false
            } else {
                suspended = false
                true
            }
        }
        if (!didResume) return

        val task = {
            val loaded = loadedView
            if (loaded != null) {
                (loaded as? WebView)?.onResume()
                loaded.visibility = View.VISIBLE
            }
        }
        if (bannerAdapter is CloudXAdViewForegroundListener) {
            lifecycleExecutor.execute(task)
        } else {
            ThreadUtils.runOnMain(task)
        }
    }

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    override val isDestroyed: Boolean get() = destroyed.get()
    override val viewContext: Context?
        get() = loadedView?.context
    override val didStartNetworkRequest: Boolean
        get() = networkRequestStartGate.didStart
    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression
    override val currentAdSnapshot: CloudXAd
        get() = ad
    override val isTransferable: Boolean get() = transferable
    /**
     * Arms the event collector before the adapter's load starts, so a Load or Error emitted
     * synchronously during load() is not missed; the replay buffer of 4 also keeps early events
     * for late collectors.
     */
    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        val eventResult = scope.async {
            event.first { it is AdViewWrapperEvent.Load || it is AdViewWrapperEvent.Error }
        }

        // Cancelling the caller's job closes the start gate, so an adapter that has not yet
        // started its network request is denied.
        val startGateRegistration = networkRequestStartGate.closeOnCancellation(coroutineContext.job)
        try {
            dispatchAdapterOperation(bannerAdapter.loadThreadRequirement) {
                bannerAdapter.load(
                    AdapterParamsFactory.createLoadParams(networkRequestStartGate::tryStart)
                )
            }

            // Whichever comes first decides the result: a denied network start from the gate, or
            // the first Load/Error event from the adapter.
            return select {
                networkRequestStartGate.deniedStart.onAwait { failure -> failure.toFailure() }
                eventResult.onAwait { event ->
                    when (event) {
                        is AdViewWrapperEvent.Error -> event.error.toFailure()
                        is AdViewWrapperEvent.Load -> event.ad.toSuccess()
                        else -> error("Unexpected ad-view load event: $event")
                    }
                }
            }
        } finally {
            startGateRegistration.dispose()
            networkRequestStartGate.close()
        }
    }
}
