/*
 * Runs the load, hold and show life of one full-screen ad unit, plus the top-level helpers that
 * end or stall a show. load() takes a concurrency token from the unit's coordinator and runs the
 * current loader with the publisher extras. A good fill becomes the held ad, and heldAdJob runs
 * its expiry timer and event watch until a show starts or the ad is dropped. show() hands the held
 * ad to runShow, which starts an event collector, an optional host-activity watch with stall
 * grace, and a confirmation timeout, then calls the wrapper's show and waits on a done signal.
 * closeShow, endDead and armStallGrace are those terminal and stall paths; they share per-show
 * holders in which terminalHandled marks that an outcome was already reported. destroy() marks the
 * manager dead first, so later loads, shows and wrapper events are ignored, then cancels every job
 * and releases the held ad.
 */
@file:JvmName("FullscreenAdManagerShowEnd")

package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import android.os.SystemClock
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdExpirationListener
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.FillOrigin
import io.cloudx.sdk.internal.ads.LoadPublisherExtras
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.common.service.isProcessStarted
import io.cloudx.sdk.internal.common.service.processLifecycleEvents
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.loadFailureAuctionContext
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The load and show flow that interstitial, rewarded and app-open ads share. A format manager
 * maps its wrapper events to [FullscreenAdEvent]s ([mapEventToFullscreenAdEvent]) and to errors
 * ([mapEventToError]); everything else — the load through [adLoader], the held ad and its bid
 * expiry, the show with its confirmation timeout and stall grace, and the listener callbacks — is
 * here.
 */
internal class FullscreenAdManager<Wrapper : FullscreenAdWrapper<WrapperEvent>, WrapperEvent>(
    tag: String,
    private val adUnitId: String,
    private val adFormat: CloudXAdFormat,
    adLoader: AdLoader<Wrapper>,
    private val mapEventToFullscreenAdEvent: (WrapperEvent) -> FullscreenAdEvent?,
    private val mapEventToError: (WrapperEvent) -> CloudXError?,
    showConfirmationTimeoutMs: Long = SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    private val fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    maxConcurrentLoads: Int = 0,
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
    liveSettings: (() -> AdUnitLiveSettings)? = null,
    private val sdkAdLoaderFactory: (() -> AdLoader<Wrapper>)? = null,
    private val publisherExtrasProvider: () -> Map<String, Any?> = { emptyMap() },
    internal val hostActivityObserver: HostActivityObserver = ApplicationHostActivityObserver,
    private val appInForegroundProvider: () -> Boolean = ::isProcessStarted,
) {
    // Logger bound to this tag and ad unit; the top-level show helpers such as endDead log through
    // it too.
    internal val logger: CloudXLogger = CXLogger.forAdUnit(tag, adUnitId)

    // Scope of every job this manager starts and of the posted listener callbacks; destroy()
    // cancels it, so nothing launched here outlives the manager.
    private val scope: CoroutineScope = ThreadUtils.createMainScope(tag)

    /** The loader of the next load; replaced by a fresh one from [sdkAdLoaderFactory] on SDK reloads. */
    internal var adLoader: AdLoader<Wrapper> = adLoader
        private set

    // Live settings are read again at each use: the concurrency limit per load, the stall and
    // confirmation timeouts per show, and the reload switch. A supplied reader can therefore
    // change them between calls; without one, a fixed reader is built from the constructor values.
    internal val liveSettingsReader: () -> AdUnitLiveSettings = liveSettings
        ?: AdUnitLiveSettings.fixed(cacheEnabledProvider, maxConcurrentLoads, preloadConfig, showConfirmationTimeoutMs)

    // The coordinator for this ad unit id, which hands out load tokens under the concurrency
    // limit; its cache gate is tied to the live settings as soon as the manager is built.
    internal val coordinator: AdUnitCoordinator = AdUnitCoordinators.forAdUnit(adUnitId).also {
        it.setCacheEnabledProvider(AdUnitLiveSettings.cacheGate(liveSettingsReader))
    }

    // Telemetry ad type; every format other than rewarded and app-open is counted as interstitial.
    private val adType: AdType = when (adFormat) {
        CloudXAdFormat.REWARDED -> AdType.Rewarded
        CloudXAdFormat.APP_OPEN -> AdType.AppOpen
        else -> AdType.Interstitial
    }

    // Listeners are cleared by destroy(); every callback is invoked with ?., so a missing listener
    // just skips it.
    internal var listener: CloudXFullscreenAdListener? = null
        private set
    internal var revenueListener: CloudXAdRevenueListener? = null
        private set
    internal var expirationListener: CloudXAdExpirationListener? = null
        private set

    // Extras set with setExtraParameter; load() copies a snapshot into each request, where they
    // override publisher-provided values for the same key.
    private val extras = PubBidRequestExtras()

    /** The loaded ad held for the next show. */
    private var lastLoadedAd: LoadedAd<Wrapper>? = null
    // Runs the held ad's event watch and expiry timer; cancelled when the ad is dropped or a show
    // begins, so these expiry checks stop while the ad is shown.
    private var heldAdJob: Job? = null
    private var loadJob: Job? = null
    // Non-null while a show runs; it blocks a second show and makes isAdReady false.
    private var showJob: Job? = null
    // Set first in destroy(); load(), show() and event mapping check it.
    private var destroyed = false
    // The fill that was shown after its deadline, compared by identity so that
    // reportDeferredExpiryLoss does not count it as lost.
    private var expiredShown: Any? = null

    // Token of the running publisher load; it is finished in load()'s finally block or by
    // destroy().
    internal var loadToken: AdUnitCoordinator.LoadToken? = null
    internal var detachedLoadToken: AdUnitCoordinator.LoadToken? = null
    internal var recoveryLoadToken: AdUnitCoordinator.LoadToken? = null

    /** Set once the current show's ad was displayed (Show or Impression). */
    internal var showDisplayed: Boolean = false

    /** An expired-ad reload that failed and whose loss is still to be reported. */
    internal var pendingReloadFailure: Pair<ExpiredReload, CloudXError>? = null

    // Collects process lifecycle events for this manager from construction until destroy() cancels
    // the job.
    private val appLifecycleJob: Job = scope.launch { processLifecycleEvents().collect(AppLifecycleCollector(this@FullscreenAdManager)) }

    /** A sdk-side reload of a held ad that expired before it was shown. */
    internal class ExpiredReload(val expired: LoadedAd<*>, val attempt: Int) {
        /**
         * Set once the loss of the expired fill was reported; reportDeferredExpiryLoss then skips
         * a second report for the same wrapper.
         */
        var expiredLossSent: Boolean = false
        /**
         * Pending retry of the reload; cancelled when the reload fills (onExpiredReloadFilled).
         */
        var retryJob: Job? = null
    }

    /** A recovery load run for a show whose ad was found dead. */
    internal class ShowRecovery(val fill: CompletableDeferred<LoadedAd<*>> = CompletableDeferred())

    /** How a show ended. */
    internal sealed class ShowEnd {
        object Finished : ShowEnd()
        data class Dead(val error: CloudXError) : ShowEnd()
    }

    fun setListener(listener: CloudXFullscreenAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: CloudXAdRevenueListener?) {
        revenueListener = listener
    }

    fun setExpirationListener(listener: CloudXAdExpirationListener?) {
        expirationListener = listener
    }

    fun setExtraParameter(key: String, value: Any?) {
        extras.set(key, value)
    }

    /** A held ad that is neither destroyed nor past its bid deadline. */
    val isAdReady: Boolean
        get() {
            val wrapper = lastLoadedAd?.wrapper ?: return false
            // Also false while a show runs and until the wrapper has latched ready.
            return !destroyed && showJob == null && wrapper.isLatchedReady && !wrapper.isExpired
        }

    // Starts a publisher load unless one is running or a live ad is held. Every started load ends
    // in onAdLoaded or onAdLoadFailed; calls ignored because of destroy or an active load call
    // back nothing.
    fun load() {
        if (destroyed) {
            logger.w("load() after destroy() is ignored")
            return
        }
        if (loadJob?.isActive == true) {
            logger.i("A load is already running")
            return
        }
        val held = lastLoadedAd
        // A held ad that is still live is announced again instead of reloaded; the callback is
        // posted through the scope, so it arrives after load() returns.
        if (held != null && !held.wrapper.isExpired && !held.wrapper.isDestroyed) {
            logger.i("An ad is already loaded")
            scope.launch { listener?.onAdLoaded(held.ad) }
            return
        }
        // A held ad that expired or was destroyed is dropped and released before the new load.
        if (held != null) destroyLastLoadedAd()

        // A null token means the coordinator refused the load under the current concurrency limit;
        // the refusal is counted and reported as a load failure.
        val token = coordinator.tryBeginPublisherLoad(liveSettingsReader().maxConcurrentLoads)
        if (token == null) {
            TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadRejectedConcurrency)
            val error = CloudXErrorCode.LOAD_REJECTED_CONCURRENCY.toCloudXError(
                "Concurrent ad load limit reached for ad unit $adUnitId."
            )
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }
        loadToken = token
        // Captured so that a loader swap by onReloadRetryDue during this load leaves release,
        // expiry reporting and the auction snapshot tied to the loader that produced the fill.
        val loader = adLoader
        // Publisher-provided entries with null values are dropped. extras.snapshot() is added
        // last, so for a key "k" given by both sources the setExtraParameter value wins.
        val requestExtras = buildMap<String, Any> {
            publisherExtrasProvider().forEach { (key, value) -> if (value != null) put(key, value) }
            putAll(extras.snapshot())
        }
        loadJob = scope.launch {
            try {
                // The extras travel as a coroutine context element, and the load is stamped with
                // the uptime clock at its start.
                val result = withContext(LoadPublisherExtras(requestExtras)) {
                    loader.load(SystemClock.uptimeMillis())
                }
                when (result) {
                    is CXResult.Success -> {
                        val loaded = result.value
                        // A fill can come back already past its bid deadline. It is then reported
                        // with the load-past-deadline source, handed back to its own loader and
                        // turned into an ADAPTER_AD_EXPIRED load failure that carries the fill's
                        // telemetry.
                        if (loaded.wrapper.isExpired) {
                            reportExpiry(loaded.wrapper, loaded.origin, loaded.telemetry, TelemetryMetric.AdExpired.Source.LoadPastDeadline, loader)
                            releaseUnheldFill(loaded, loader)
                            onLoadFailed(LoadIntent.PUBLISHER, CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("Ad expired before the load completed"), loaded.telemetry)
                        } else {
                            logger.i("Ad loaded successfully")
                            // The fill is held before the listener hears of it, so isAdReady is
                            // already true inside onAdLoaded. The winning bidder name is taken
                            // from the loader's last auction for later show telemetry.
                            installFill(loaded.copy(winningBidderWireName = loader.lastAuctionSnapshot.winningBidderWireName))
                            coordinator.onPublisherLoadSuccess()
                            // The fill-source notice is sent only when the telemetry carries an
                            // auction id.
                            loaded.telemetry?.auction?.auctionId?.let { fillSourceNotifier.notifyLoadSuccess(adUnitId, it, "auction") }
                            listener?.onAdLoaded(loaded.ad)
                        }
                    }
                    is CXResult.Failure -> {
                        logger.e("Ad load failed: ${result.error.formattedMessage}", result.error.cause)
                        onLoadFailed(LoadIntent.PUBLISHER, result.error)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation, as from destroy(), is rethrown so that it is not reported as a
                // load failure.
                throw e
            } catch (e: Exception) {
                logger.e("Unexpected error during ad load", e)
                onLoadFailed(LoadIntent.PUBLISHER, e.toCloudXError())
            } finally {
                // The token is finished on every path, including cancellation; loadToken is
                // cleared only if it still refers to this token.
                token.finish()
                if (loadToken === token) loadToken = null
            }
        }
    }

    fun show(activity: Activity, placement: String?, customData: String?) {
        val held = lastLoadedAd
        // Fails at once when the manager is destroyed, nothing is held or a show is running. The
        // failure names the held ad if there is one, otherwise a placeholder ad for this unit and
        // placement, and it is posted asynchronously.
        if (destroyed || held == null || showJob != null) {
            val error = if (showJob != null) {
                CloudXErrorCode.AD_NOT_READY.toCloudXError("Another ad of this unit is being shown")
            } else {
                CloudXErrorCode.AD_NOT_READY.toCloudXError()
            }
            logger.e(error.formattedMessage)
            val ad = held?.ad ?: UnloadedErrorCloudXAd(adFormat, adUnitId, placement)
            scope.launch { listener?.onAdDisplayFailed(ad, error) }
            return
        }
        // Reset for the new show.
        showDisplayed = false
        // UNDISPATCHED starts runShow on the caller's thread before show() returns, instead of
        // waiting for a dispatch.
        showJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                runShow(held, activity, placement, customData)
            } finally {
                showJob = null
            }
        }
        // If runShow finished without suspending, as on the expired-ad path, its finally block
        // cleared showJob before launch returned, and the assignment then stored a finished job.
        // This line clears it again, or every later show would be refused.
        if (showJob?.isCompleted == true) showJob = null
    }

    private suspend fun runShow(loadedAd: LoadedAd<Wrapper>, activity: Activity, placement: String?, customData: String?) {
        // The ad given to listeners carries this show's placement.
        val showAd = loadedAd.ad.withPlacement(placement)
        val wrapper = loadedAd.wrapper
        adLoader.onShowStarted(loadedAd.telemetry)
        // A held ad past its bid deadline is not shown.
        if (wrapper.isExpired) {
            val error = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError()
            reportExpiry(loadedAd, TelemetryMetric.AdExpired.Source.ShowPastDeadline)
            destroyLastLoadedAd()
            recordMethodShow(loadedAd.telemetry, loadedAd.winningBidderWireName, error, terminatesPlacement = false)
            listener?.onAdDisplayFailed(showAd, error)
            return
        }
        // Stops the held ad's expiry timer and watcher; from here on the show's own collector
        // handles the wrapper's events.
        heldAdJob?.cancel()
        // Per-show state shared with collectFullscreenEvents, armStallGrace, runShowTimeout and
        // endDead. done ends the show, displayed marks the ad as on screen, terminalHandled
        // records that an outcome was already reported, and the Ref holders let those helpers set
        // flags and jobs that this method sees.
        val done = CompletableDeferred<Unit>()
        val displayed = CompletableDeferred<Unit>()
        val terminalHandled = Ref.BooleanRef()
        val impressed = Ref.BooleanRef()
        val adActivityLeftBeforeShow = Ref.BooleanRef()
        val stallJob = Ref.ObjectRef<Job?>()
        val end = Ref.ObjectRef<Job?>()
        val stallMs = liveSettingsReader().showStallTimeoutMs
        // coroutineScope keeps every show helper a child of this call, so cancelling showJob
        // cancels all of them, and runShow returns only after they end.
        coroutineScope {
            val showScope: CoroutineScope = this
            // UNDISPATCHED starts collecting the wrapper's events before wrapper.show() can emit
            // any.
            val collectJob = showScope.launch(start = CoroutineStart.UNDISPATCHED) {
                collectFullscreenEvents(
                    wrapper, this@FullscreenAdManager, displayed, loadedAd, null,
                    adActivityLeftBeforeShow, terminalHandled, impressed, activity, done,
                    stallJob, showScope, stallMs, showAd, false, false, end,
                )
            }
            // The host-activity watch exists only when stall grace is on (stallMs > 0); if setting
            // up the watch throws, the show goes on without it.
            val watch = if (stallMs > 0L) {
                runCatching {
                    // First callback: once the ad is displayed it arms the stall grace; before
                    // that it only records that the ad activity was left early. Second callback:
                    // cancels an armed grace.
                    hostActivityObserver.watch(activity, {
                        if (displayed.isCompleted) {
                            armStallGrace(stallJob, terminalHandled, showScope, stallMs, this@FullscreenAdManager, loadedAd, done, showAd)
                        } else {
                            adActivityLeftBeforeShow.element = true
                        }
                    }) {
                        stallJob.element?.cancel()
                        stallJob.element = null
                    }
                }.getOrNull()
            } else {
                null
            }
            // The confirmation timeout is read now, so a settings change applies from the next
            // show on.
            val timeoutJob = showScope.launch {
                runShowTimeout(terminalHandled, impressed, loadedAd, showAd, done, displayed, liveSettingsReader().showConfirmationTimeoutMs)
            }
            try {
                // A throwing show() counts as a display failure; it is reported only if no other
                // path already ended the show.
                wrapper.show(activity, placement, customData)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                logger.e("Unexpected exception from ad source show()", e)
                if (!terminalHandled.element) {
                    terminalHandled.element = true
                    val error = e.toCloudXError()
                    // An expired fill that never made an impression is counted as lost before it
                    // is dropped.
                    if (!impressed.element && !wrapper.didFireImpression) reportDeferredExpiryLoss(loadedAd)
                    destroyLastLoadedAd()
                    recordMethodShow(loadedAd.telemetry, loadedAd.winningBidderWireName, error)
                    recordAdapterClose("show_failure")
                    listener?.onAdDisplayFailed(showAd, error)
                    done.complete(Unit)
                }
            }
            try {
                // Waits for whichever path completes done. The finally block also runs on
                // cancellation: it closes the watch and cancels the timeout, stall and collector
                // jobs so that coroutineScope can return.
                done.await()
            } finally {
                watch?.close()
                timeoutJob.cancel()
                stallJob.element?.cancel()
                collectJob.cancel()
            }
        }
    }

    fun destroy() {
        // A second call does nothing. destroyed is set before anything else, so callbacks that run
        // during teardown find the manager dead.
        if (destroyed) return
        destroyed = true
        loadJob?.cancel()
        showJob?.cancel()
        // Jobs are cancelled before the held ad is released, so neither a running show nor the
        // expiry timer touches the fill after release; the listeners are cleared last.
        appLifecycleJob.cancel()
        destroyLastLoadedAd()
        loadToken?.finish()
        loadToken = null
        scope.cancel()
        listener = null
        revenueListener = null
        expirationListener = null
    }

    // ---- Held fill ------------------------------------------------------------------------

    /** Makes [loadedAd] the ad of the next show and watches it for expiry. */
    internal fun installFill(fill: LoadedAd<*>) {
        // The caller passes a fill of this manager's wrapper type; the cast is unchecked.
        @Suppress("UNCHECKED_CAST")
        val loadedAd = fill as LoadedAd<Wrapper>
        // Reinstalling the fill that is already held keeps it; any other held fill is released
        // first.
        if (lastLoadedAd !== loadedAd) destroyLastLoadedAd()
        lastLoadedAd = loadedAd
        // Ad-quality revocation drops the ad only while it is still the held one and no show is
        // running; a revoked ad in the middle of a show is left to that show.
        loadedAd.wrapper.adQualityRevoker = { reason ->
            logger.i("Ad-quality revoked the held ad: $reason")
            if (lastLoadedAd === loadedAd && showJob == null) destroyLastLoadedAd()
        }
        val deadline = loadedAd.wrapper.deadline
        // The watcher and the expiry timer share heldAdJob, so one cancel stops both; without a
        // deadline only the watcher runs.
        heldAdJob = scope.launch {
            launch { observeHeldAd(loadedAd) }
            if (deadline != null) runExpiryTimer(deadline, loadedAd)
        }
    }

    private suspend fun observeHeldAd(loadedAd: LoadedAd<Wrapper>) {
        // Only an ADAPTER_AD_EXPIRED error among the wrapper's events drops the held ad; all other
        // events are ignored while it is held.
        loadedAd.wrapper.event.collect { event ->
            if (eventError(event)?.code == CloudXErrorCode.ADAPTER_AD_EXPIRED) onHeldAdExpired(loadedAd)
        }
    }

    /** The held ad expired before it was shown: it is dropped and the expiration listener told. */
    internal fun onHeldAdExpired(loadedAd: LoadedAd<*>?) {
        // A null loadedAd expires whatever is held. A stale fill that is no longer held is
        // ignored, and so is any expiry during a show.
        val held = lastLoadedAd ?: return
        if (loadedAd != null && held !== loadedAd) return
        if (showJob != null) return
        logger.i("Held ad expired")
        reportExpiry(held, TelemetryMetric.AdExpired.Source.TimerElapsed)
        destroyLastLoadedAd()
        // The listener gets the expired ad after it was released, so a reload started from
        // onAdExpired finds nothing held.
        expirationListener?.onAdExpired(held.ad)
    }

    internal fun destroyLastLoadedAd() {
        // The held-ad job is cancelled even when nothing is held.
        heldAdJob?.cancel()
        heldAdJob = null
        val held = lastLoadedAd ?: return
        // lastLoadedAd is cleared before release, so a revoker or expiry callback reached during
        // release finds nothing held; the release goes through the current adLoader.
        lastLoadedAd = null
        held.wrapper.adQualityRevoker = null
        AdQualityGateHolder.notifyDestroyed(held.wrapper)
        adLoader.release(held)
    }

    /** A fill that was loaded but never held is handed back to its loader. */
    internal fun releaseUnheldFill(loadedAd: LoadedAd<*>, loader: AdLoader<*>) {
        // Used for fills that a given loader returned but that never became lastLoadedAd, such as
        // past-deadline loads and late recovery fills.
        @Suppress("UNCHECKED_CAST")
        (loader as AdLoader<Wrapper>).release(loadedAd as LoadedAd<Wrapper>)
    }

    internal fun onLoadFailed(
        intent: LoadIntent,
        error: CloudXError,
        telemetry: AdLoadTelemetry? = null,
        reload: ExpiredReload? = null,
        recovery: ShowRecovery? = null,
    ) {
        // Where a failure goes depends on why the load ran. Only publisher loads reach the
        // listener, and ad-quality replacements fail silently. An expired-ad reload keeps the
        // failure for later loss reporting, replacing any earlier one. A show recovery's waiter
        // receives it as a CancellationException that carries the error message.
        when (intent) {
            LoadIntent.PUBLISHER -> listener?.onAdLoadFailed(adUnitId, error)
            LoadIntent.AQ_REPLACEMENT -> Unit
            LoadIntent.EXPIRED_RELOAD -> reload?.let { pendingReloadFailure = it to error }
            LoadIntent.SHOW_RECOVERY -> recovery?.fill?.completeExceptionally(CancellationException(error.formattedMessage))
        }
    }

    internal fun onExpiredReloadFilled(reload: ExpiredReload, loadedAd: LoadedAd<*>, loader: AdLoader<*>) {
        // The reload filled, so its pending retry is cancelled and the fill becomes the held ad.
        reload.retryJob?.cancel()
        installFill(loadedAd)
    }

    internal fun onShowRecoveryFilled(recovery: ShowRecovery, loadedAd: LoadedAd<*>, loader: AdLoader<*>) {
        // complete() returns false when the recovery was already filled or failed; that fill is
        // then handed back to its loader.
        if (!recovery.fill.complete(loadedAd)) releaseUnheldFill(loadedAd, loader)
    }

    /** The retry of an expired-ad reload is due: reload with a fresh SDK loader. */
    internal fun onReloadRetryDue(reload: ExpiredReload) {
        // Nothing happens after destroy or while expired-ad reloads are off in the live settings.
        if (destroyed || !expiredAdReloadEnabled()) return
        // With a factory, this and later loads use a fresh loader. The reload then runs as an
        // ordinary load(), so its result reaches the listener like a publisher load, and an active
        // load or a held live ad stops it.
        sdkAdLoaderFactory?.let { adLoader = it() }
        logger.i("Expired-ad reload, attempt ${reload.attempt}")
        load()
    }

    internal fun isPartnerExpired(loadedAd: LoadedAd<*>): Boolean =
        (loadedAd.wrapper as FullscreenAdWrapper<*>).lastErrorEvent.value?.code == CloudXErrorCode.ADAPTER_AD_EXPIRED

    // ---- Events ---------------------------------------------------------------------------

    /** Maps a wrapper event of the current show; events after destroy are dropped. */
    internal fun tryHandleCurrentEvent(event: WrapperEvent): FullscreenAdEvent? =
        if (destroyed) null else mapEventToFullscreenAdEvent(event)

    @Suppress("UNCHECKED_CAST")
    internal fun eventError(event: Any?): CloudXError? = mapEventToError(event as WrapperEvent)

    internal fun markExpiredShown(loadedAd: LoadedAd<*>) {
        // Recorded only when the fill is past its deadline; reportDeferredExpiryLoss compares it
        // by identity.
        if ((loadedAd.wrapper as FullscreenAdWrapper<*>).isExpired) expiredShown = loadedAd
    }

    internal fun pastEnforcedDeadline(wrapper: Any): Boolean = (wrapper as FullscreenAdWrapper<*>).isExpired

    internal fun appInForeground(): Boolean = appInForegroundProvider()

    internal fun expiredAdReloadEnabled(): Boolean = liveSettingsReader().expiredAdReloadEnabled

    /** Debug fault injection: off in the shipped SDK. */
    internal fun debugFaultNotReadyAtShow(): Boolean = false

    internal fun onAppStopped() {
        logger.d("App stopped")
    }

    internal fun onAppStarted() {
        val held = lastLoadedAd ?: return
        // An expired held ad is dropped and reported when the app returns to the foreground;
        // passing the held ad itself makes the identity check in onHeldAdExpired pass.
        if (held.wrapper.isExpired) onHeldAdExpired(held)
    }

    // ---- Telemetry ------------------------------------------------------------------------

    internal fun reportExpiry(loadedAd: LoadedAd<*>, source: TelemetryMetric.AdExpired.Source) {
        // Goes through the current adLoader; the overload below lets a caller pass the loader that
        // produced the fill.
        adLoader.trackExpiry(loadedAd.telemetry, source)
    }

    internal fun reportExpiry(
        wrapper: FullscreenAdWrapper<*>,
        origin: AdOrigin,
        telemetry: AdLoadTelemetry?,
        source: TelemetryMetric.AdExpired.Source,
        loader: AdLoader<*> = adLoader,
    ) {
        logger.d("Expired ${origin.name} fill (expired=${wrapper.isExpired})")
        loader.trackExpiry(telemetry, source)
    }

    /** An expired fill that was never shown is reported lost, once. */
    internal fun reportDeferredExpiryLoss(loadedAd: LoadedAd<*>) {
        val wrapper = loadedAd.wrapper as FullscreenAdWrapper<*>
        // A loss is counted only for a fill past its deadline that was not shown anyway. It is
        // skipped when a pending reload failure for the same wrapper already sent the loss, so
        // each expired fill is counted once.
        if (wrapper.isExpired && expiredShown !== loadedAd) {
            val reload = pendingReloadFailure?.first
            if (reload?.expired?.wrapper === loadedAd.wrapper && reload.expiredLossSent) return
            adLoader.trackExpiryLoss(loadedAd.telemetry)
        }
    }

    internal fun recordMethodShow(
        telemetry: AdLoadTelemetry?,
        winningBidderWireName: String?,
        error: CloudXError? = null,
        final: Boolean = true,
        terminatesPlacement: Boolean = true,
    ) {
        if (error != null) {
            logger.d("Show failed (bidder=$winningBidderWireName, final=$final, terminatesPlacement=$terminatesPlacement)")
        }
        // Without load telemetry, a load-failure auction context for this unit and ad type is
        // used, so the metric carries an auction in either case.
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.MethodShow(
                duration = 0L,
                auction = telemetry?.auction ?: loadFailureAuctionContext(adUnitId, adType),
                auctionPayload = telemetry?.auctionPayload.orEmpty(),
                mediatorAttemptPayload = telemetry?.mediatorAttemptPayload.orEmpty(),
                error = error?.toTelemetryError(),
            )
        )
    }

    internal fun recordAdapterVisible(telemetry: AdLoadTelemetry?) {
        // Unlike recordMethodShow, missing telemetry leaves the auction null here.
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.AdapterVisible(
                telemetry?.auction,
                telemetry?.auctionPayload.orEmpty(),
                telemetry?.mediatorAttemptPayload.orEmpty(),
            )
        )
    }

    internal fun recordAdapterClose(reason: String) {
        // The close is recorded without an auction context, with only its reason.
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.AdapterClose(auction = null, reason = reason)
        )
    }

    companion object {
        /**
         * Default show confirmation timeout of 30 s, used by the fixed settings reader when no
         * live settings are passed.
         */
        const val SHOW_CONFIRMATION_TIMEOUT_MS = 30_000L
    }
}

/** Closes a show that ended normally (hidden) or was closed for it ([reasonName]). */
internal fun closeShow(
    manager: FullscreenAdManager<*, *>,
    loadedAd: LoadedAd<*>,
    done: CompletableDeferred<Unit>,
    reasonName: String,
    showAdProvider: () -> CloudXAd,
    beforeDestroy: () -> Unit = {},
) {
    // The order is: the hook, the ad-quality close notice before the fill is released, the close
    // metric, the hidden callback, and last done, which lets runShow's await return and run its
    // cleanup. The ad passed to onAdHidden is built only at that point.
    beforeDestroy()
    AdQualityGateHolder.notifyClosed(loadedAd.wrapper)
    manager.destroyLastLoadedAd()
    manager.recordAdapterClose(reasonName)
    manager.listener?.onAdHidden(showAdProvider())
    done.complete(Unit)
}

/**
 * Receiver form of closeShow, with no beforeDestroy hook.
 */
internal fun FullscreenAdManager<*, *>.closeShow(
    loadedAd: LoadedAd<*>,
    done: CompletableDeferred<Unit>,
    reasonName: String,
    showAdProvider: () -> CloudXAd,
) = closeShow(this, loadedAd, done, reasonName, showAdProvider)

/** Starts the stall grace of a show once, unless it is off (0 ms). */
internal fun armStallGrace(
    stallJob: Ref.ObjectRef<Job?>,
    terminalHandled: Ref.BooleanRef,
    coroutineScope: CoroutineScope,
    stallMs: Long,
    manager: FullscreenAdManager<*, *>,
    loadedAd: LoadedAd<*>,
    done: CompletableDeferred<Unit>,
    showAd: CloudXAd,
) {
    // Arms at most once per show and never after an outcome was reported. The grace job is a child
    // of the show scope, so the end of the show cancels it.
    if (stallMs <= 0L || stallJob.element != null || terminalHandled.element) return
    stallJob.element = coroutineScope.launch {
        manager.runStallGrace(terminalHandled, loadedAd, showAd, done, stallMs)
    }
}

/** Ends a show whose ad turned out dead: the fill is dropped and the failure reported. */
internal fun endDead(
    terminalHandled: Ref.BooleanRef,
    manager: FullscreenAdManager<*, *>,
    loadedAd: LoadedAd<*>,
    recoverable: Boolean,
    recoveryOffByCache: Boolean,
    end: Ref.ObjectRef<Job?>,
    done: CompletableDeferred<Unit>,
    ad: CloudXAd,
    error: CloudXError,
    delivered: Boolean,
) {
    // The terminal flag is set first so that no other path reports this show.
    terminalHandled.element = true
    manager.reportExpiry(loadedAd, TelemetryMetric.AdExpired.Source.DeadAtShow)
    manager.destroyLastLoadedAd()
    // final is false when the show may still be recovered.
    manager.recordMethodShow(loadedAd.telemetry, loadedAd.winningBidderWireName, error, !recoverable)
    manager.recordAdapterClose("show_failure")
    if (recoveryOffByCache) manager.logger.i("Show recovery disabled: the ad unit's warm cache is off")
    // The display failure reaches the listener only when delivered is true; done still completes,
    // so runShow returns either way.
    if (delivered) manager.listener?.onAdDisplayFailed(ad, error)
    end.element = null
    done.complete(Unit)
}
