/*
 * Runs one fullscreen show. It first classifies the loaded ad's state, then either shows the ad
 * through its adapter wrapper or ends the show as expired, failed or dead. It then suspends on a
 * deferred until some path completes it. Local flags and jobs are shared by nested functions and
 * launched coroutines, so a stalled host activity or a missing display confirmation can still end
 * the show later. The finally block releases the watcher and timers on every exit, and the result
 * is Finished unless a recoverable dead ad yields Dead.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * [FullscreenAdManager.show]'s body: shows the loaded ad and suspends until the show has ended.
 */
internal class FullscreenAdManagerShow8(
    private val loadedAd: LoadedAd<*>,
    private val placement: String,
    private val manager: FullscreenAdManager<*, *>,
    private val activity: Activity,
    private val customData: String?,
    private val onSeen: () -> Unit,
    private val recoverable: Boolean,
    private val recoveryOffByCache: Boolean,
) {

    suspend operator fun invoke(scope: CoroutineScope): FullscreenAdManager.ShowEnd {
        // The cast expects a FullscreenAdWrapper; any other wrapper throws ClassCastException
        // before any telemetry or listener call is made.
        val state = loadedAd.wrapper as FullscreenAdWrapper<*>
        val ad = loadedAd.ad.withPlacement(placement)
        val done = CompletableDeferred<Unit>()
        val adSeen = CompletableDeferred<Unit>()
        // Set once the show has reached its outcome; later paths must not report it again.
        var ended = false
        var displayed = false
        // Stays Finished on every path except a recoverable endDead, which hands the failure back
        // to the caller instead of the listener.
        var end: FullscreenAdManager.ShowEnd = FullscreenAdManager.ShowEnd.Finished
        val stallTimeoutMs = manager.liveSettingsReader().showStallTimeoutMs
        var stallJob: Job? = null
        // The host activity went away before the ad was seen; the stall grace is armed once it is.
        var stallPending = false

        // Starts at most one grace timer, and a call after the show ended does nothing. When the
        // timer fires it destroys the ad and releases the waiter without a listener callback, so
        // the result remains Finished.
        fun armStallGrace() {
            if (stallJob == null && !ended) {
                stallJob = scope.launch {
                    delay(stallTimeoutMs)
                    if (!ended) {
                        ended = true
                        manager.destroyLastLoadedAd()
                        done.complete(Unit)
                    }
                }
            }
        }

        // Ends a show whose ad the network no longer holds. The identity check flags only the
        // pending reload failure tied to this same wrapper, marking its expired loss as already
        // sent. With recoverable set, the caller gets Dead; otherwise the listener hears
        // onAdDisplayFailed directly.
        fun endDead(error: CloudXError, terminatesPlacement: Boolean) {
            ended = true
            manager.reportExpiry(loadedAd, TelemetryMetric.AdExpired.Source.DeadAtShow)
            manager.pendingReloadFailure?.first
                ?.takeIf { it.expired.wrapper === loadedAd.wrapper }
                ?.expiredLossSent = true
            manager.destroyLastLoadedAd()
            manager.recordMethodShow(
                loadedAd.telemetry, loadedAd.winningBidderWireName,
                error, !recoverable, terminatesPlacement,
            )
            manager.recordAdapterClose("show_failure")
            if (!recoverable && recoveryOffByCache) {
                manager.logger.i("Show recovery disabled: the ad unit's warm cache is off")
            }
            if (recoverable) {
                end = FullscreenAdManager.ShowEnd.Dead(error)
            } else {
                manager.listener?.onAdDisplayFailed(ad, error)
            }
            done.complete(Unit)
        }

        // UNDISPATCHED runs onSeen on the current thread up to its first suspension before the
        // show goes on; the job is cancelled in finally.
        val onSeenJob = scope.launch(start = CoroutineStart.UNDISPATCHED) { onSeen() }

        // Watches the host activity so a show stalled behind it can be ended after the grace period.
        val watchCloser: AutoCloseable? = if (stallTimeoutMs > 0L) {
            // A failing watch is only logged and leaves watchCloser null, so the show proceeds
            // without stall detection, as it also does when the timeout is zero or less.
            runCatching {
                manager.hostActivityObserver.watch(
                    activity,
                    {
                        // Arms the timer at once if the ad was already seen; otherwise it only
                        // notes the pending stall.
                        if (adSeen.isCompleted) {
                            armStallGrace()
                        } else {
                            stallPending = true
                        }
                    },
                ) {
                    // The second callback undoes the first: it cancels any running grace timer and
                    // clears the pending note.
                    stallJob?.cancel()
                    stallJob = null
                    stallPending = false
                }
            }.onFailure { t ->
                manager.logger.w("Could not watch the host activity: ${t.message}")
            }.getOrNull()
        } else {
            null
        }

        manager.adLoader.onShowStarted(loadedAd.telemetry)

        var confirmJob: Job? = null
        try {
            try {
                val myError = state.lastErrorEvent.value
                val expiredByNetwork = myError?.code == CloudXErrorCode.ADAPTER_AD_EXPIRED
                val networkCanBeBlamed =
                    DeadAdClassifier.networkCanBeBlamed(activity, manager.appInForeground())
                val adapterInSync = !manager.debugFaultNotReadyAtShow() && state.isAdapterReady
                // Example: the network reported ADAPTER_AD_EXPIRED but cannot be blamed, so this
                // branch reports the ad as past its deadline. If the network can be blamed, the
                // third branch sends it through endDead instead. An ad expired locally with reload
                // enabled and an in-sync adapter falls through to state.show.
                if ((state.isExpired && !manager.expiredAdReloadEnabled()) ||
                    (expiredByNetwork && !networkCanBeBlamed)
                ) {
                    ended = true
                    val expiredError = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError()
                    manager.reportExpiry(loadedAd, TelemetryMetric.AdExpired.Source.ShowPastDeadline)
                    loadedAd.telemetry?.auction?.auctionId?.let { manager.adLoader.clearAuctionDedup(it) }
                    manager.destroyLastLoadedAd()
                    manager.recordMethodShow(
                        loadedAd.telemetry, loadedAd.winningBidderWireName,
                        expiredError, terminatesPlacement = false,
                    )
                    manager.listener?.onAdDisplayFailed(ad, expiredError)
                    done.complete(Unit)
                } else if (myError != null && !adapterInSync && DeadAdClassifier.isRendererFailure(myError)) {
                    ended = true
                    manager.reportDeferredExpiryLoss(loadedAd)
                    manager.destroyLastLoadedAd()
                    manager.recordMethodShow(
                        loadedAd.telemetry, loadedAd.winningBidderWireName,
                        myError,
                    )
                    manager.listener?.onAdDisplayFailed(ad, myError)
                    done.complete(Unit)
                } else if (expiredByNetwork) {
                    endDead(checkNotNull(myError), terminatesPlacement = false)
                } else if (adapterInSync || !networkCanBeBlamed) {
                    state.show(activity, placement, customData)
                } else {
                    endDead(
                        CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Ad network no longer has the ad"),
                        terminatesPlacement = false,
                    )
                }
            } catch (ce: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being reported as a
                // show failure; on the JVM the kotlinx CancellationException is this same JDK
                // type.
                throw ce
            } catch (e: Exception) {
                manager.logger.e("Unexpected exception from ad source show()", e)
                // Skips all reporting if a branch had already ended the show before the exception.
                if (!ended) {
                    ended = true
                    // The loss is reported only when nothing shows the ad reached the screen: it
                    // was not seen, not displayed, and fired no impression.
                    if (!adSeen.isCompleted && !displayed &&
                        !(loadedAd.wrapper as TransferableFillWrapper).didFireImpression
                    ) {
                        manager.reportDeferredExpiryLoss(loadedAd)
                    }
                    manager.destroyLastLoadedAd()
                    val ae = e.toCloudXError()
                    manager.recordMethodShow(
                        loadedAd.telemetry, loadedAd.winningBidderWireName,
                        ae,
                    )
                    manager.recordAdapterClose("show_failure")
                    manager.listener?.onAdDisplayFailed(ad, ae)
                    done.complete(Unit)
                }
            }

            // While done is still open, as after state.show, a confirmation timer ends the show
            // quietly if no display signal arrives within the live timeout; the result then stays
            // Finished.
            if (!done.isCompleted) {
                val showConfirmationTimeoutMs = manager.liveSettingsReader().showConfirmationTimeoutMs
                confirmJob = scope.launch {
                    delay(showConfirmationTimeoutMs)
                    if (!ended && !displayed && !adSeen.isCompleted) {
                        ended = true
                        manager.reportDeferredExpiryLoss(loadedAd)
                        manager.destroyLastLoadedAd()
                        done.complete(Unit)
                    }
                }
            }
            // Suspends until some path completes done; if the caller is cancelled, execution
            // leaves through finally.
            done.await()
        } finally {
            // Runs on every exit, including cancellation, so neither the watcher nor any timer
            // outlives this show.
            watchCloser?.close()
            stallJob?.cancel()
            confirmJob?.cancel()
            onSeenJob.cancel()
        }
        return end
    }
}
