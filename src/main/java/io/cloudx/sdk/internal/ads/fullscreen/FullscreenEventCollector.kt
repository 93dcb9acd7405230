/*
 * Turns the adapter events of a fullscreen fill that is being shown into listener callbacks,
 * telemetry and show-lifecycle state. Each raw event first goes through
 * manager.tryHandleCurrentEvent, and a null result is dropped. Show and Impression record that the
 * ad was seen. Hide and Error are terminal and check terminalHandled first, so once it is set they
 * do not run their terminal paths again. The Ref cells and deferreds are shared with the caller,
 * so a flag set here is visible to it and to later events.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Beyond its constructor values the class holds no state. The BooleanRef and ObjectRef fields are
 * mutable cells owned by whoever built the collector, and they carry state from one emit call to
 * the next.
 */
internal class FullscreenEventCollector<Wrapper : FullscreenAdWrapper<WrapperEvent>, WrapperEvent>(
    private val manager: FullscreenAdManager<Wrapper, WrapperEvent>,
    private val displayed: CompletableDeferred<Unit>,
    private val loadedAd: LoadedAd<Wrapper>,
    private val onSeen: (() -> Unit)?,
    private val adActivityLeftBeforeShow: Ref.BooleanRef,
    private val terminalHandled: Ref.BooleanRef,
    private val impressed: Ref.BooleanRef,
    private val activity: Activity,
    private val done: CompletableDeferred<Unit>,
    private val stallJob: Ref.ObjectRef<Job?>,
    private val coroutineScope: CoroutineScope,
    private val stallMs: Long,
    private val showAd: CloudXAd,
    private val recoverable: Boolean,
    private val recoveryOffByCache: Boolean,
    private val end: Ref.ObjectRef<Job?>,
) : FlowCollector<WrapperEvent> {

    @Suppress("CognitiveComplexMethod")
    override suspend fun emit(value: WrapperEvent) {
        // tryHandleCurrentEvent maps the wrapper event to a FullscreenAdEvent or returns null. A
        // null result falls to the last branch and is ignored.
        when (val event = manager.tryHandleCurrentEvent(value)) {
            is FullscreenAdEvent.Show -> {
                // The fill is now known to be displayed.
                displayed.complete(Unit)
                // Impression sets showDisplayed too, so either event on its own marks the show as
                // displayed.
                manager.showDisplayed = true
                // An expired fill that was actually shown is not a loss.
                manager.markExpiredShown(loadedAd)
                // The Impression branch also invokes onSeen.
                onSeen?.invoke()
                manager.recordMethodShow(loadedAd.telemetry, loadedAd.winningBidderWireName)
                manager.recordAdapterVisible(loadedAd.telemetry)
                manager.listener?.onAdDisplayed(event.ad)
                AdQualityGateHolder.notifyDisplayed(loadedAd.wrapper)
                // The ad activity already left before the show event:
                // arm the stall grace for this fill.
                if (adActivityLeftBeforeShow.element) {
                    armStallGrace(
                        stallJob = stallJob,
                        terminalHandled = terminalHandled,
                        coroutineScope = coroutineScope,
                        stallMs = stallMs,
                        manager = manager,
                        loadedAd = loadedAd,
                        done = done,
                        showAd = showAd,
                    )
                }
            }

            is FullscreenAdEvent.Click -> {
                manager.listener?.onAdClicked(event.ad)
                AdQualityGateHolder.notifyClicked(loadedAd.wrapper)
            }

            is FullscreenAdEvent.Hide -> {
                // The flag is set before closeShow runs, so a second Hide, or a later Error, skips
                // its terminal path.
                if (!terminalHandled.element) {
                    terminalHandled.element = true
                    // The ad was dismissed.
                    closeShow(
                        manager, loadedAd, done, "user_dismiss",
                        { event.ad }, {
                            // The loss is reported only when none of the three signals shows the
                            // ad was seen. For example, a Hide that arrives with no prior Show or
                            // Impression reports a deferred-expiry loss.
                            if (!displayed.isCompleted && !impressed.element &&
                                !loadedAd.wrapper.didFireImpression
                            ) {
                                manager.reportDeferredExpiryLoss(loadedAd)
                            }
                        }
                    )
                }
            }

            is FullscreenAdEvent.RevenuePaid -> {
                // Revenue is routed by where the fill came from, and both routes use the manager's
                // revenueListener.
                when (loadedAd.origin) {
                    AdOrigin.CLOUDX_AUCTION ->
                        AdRevenueDispatcher.dispatch(event.ad, manager.revenueListener)

                    AdOrigin.EXTERNAL_MEDIATOR ->
                        AdRevenueDispatcher.dispatchToAdListener(event.ad, manager.revenueListener)
                }
            }

            is FullscreenAdEvent.Impression -> {
                // Because this is set before any later Error, such an Error computes showFailed as
                // false and skips the loss reporting.
                impressed.element = true
                manager.showDisplayed = true
                // An impression also proves the show happened.
                manager.markExpiredShown(loadedAd)
                onSeen?.invoke()
                // The preload config is read through liveSettingsReader at the moment of the
                // impression, not taken from the loaded fill.
                manager.coordinator.onImpression(
                    event.ad.networkName,
                    manager.liveSettingsReader().preloadConfig,
                )
            }

            is FullscreenAdEvent.Error -> {
                // showFailed is true only when displayed is incomplete and neither impression flag
                // is set. For example, Impression followed by Error gives false, so the dead-ad
                // check is skipped.
                val showFailed =
                    !displayed.isCompleted && !impressed.element && !loadedAd.wrapper.didFireImpression
                if (!terminalHandled.element && showFailed) {
                    // Both checks must pass. The error must classify as dead, given whether the
                    // enforced deadline has passed, and the network must be blameable, given the
                    // activity and whether the app is in the foreground.
                    if (
                        DeadAdClassifier.isDeadAdError(
                            error = event.error,
                            pastOwnDeadline = manager.pastEnforcedDeadline(loadedAd.wrapper),
                        ) &&
                        DeadAdClassifier.networkCanBeBlamed(
                            activity = activity,
                            appInForeground = manager.appInForeground(),
                        )
                    ) {
                        endDead(
                            terminalHandled = terminalHandled,
                            manager = manager,
                            loadedAd = loadedAd,
                            recoverable = recoverable,
                            recoveryOffByCache = recoveryOffByCache,
                            end = end,
                            done = done,
                            ad = event.ad,
                            error = event.error,
                            delivered = true,
                        )
                        // Returning skips the generic failure path below, so this branch neither
                        // calls onAdDisplayFailed nor completes done itself.
                        return
                    }
                }
                // This is reached for a non-dead error, or for an error after the ad was seen; an
                // error after a terminal event is ignored.
                if (!terminalHandled.element) {
                    terminalHandled.element = true
                    // An adapter expiry past the bid deadline, before anything was shown.
                    if (event.error.code == CloudXErrorCode.ADAPTER_AD_EXPIRED &&
                        loadedAd.wrapper.deadline != null &&
                        !displayed.isCompleted &&
                        !impressed.element &&
                        !loadedAd.wrapper.didFireImpression
                    ) {
                        // An ADAPTER_AD_EXPIRED error on a wrapper with a deadline, before
                        // anything was seen, also meets the next condition, so it yields both an
                        // expiry report and a deferred-expiry loss.
                        manager.reportExpiry(
                            loadedAd,
                            TelemetryMetric.AdExpired.Source.ShowPastDeadline,
                        )
                    }
                    if (!displayed.isCompleted && !impressed.element && !loadedAd.wrapper.didFireImpression) {
                        // Nothing was shown: the fill is lost.
                        manager.reportDeferredExpiryLoss(loadedAd)
                    }
                    // The loaded ad is destroyed before the telemetry and the listener callback
                    // run.
                    manager.destroyLastLoadedAd()
                    manager.recordMethodShow(
                        loadedAd.telemetry,
                        loadedAd.winningBidderWireName,
                        event.error,
                    )
                    // Any first Error that reaches this point records "show_failure", including
                    // one that arrives after Show.
                    manager.recordAdapterClose("show_failure")
                    @Suppress("DEPRECATION")
                    manager.listener?.onAdDisplayFailed(
                        event.ad,
                        event.error,
                    )
                    // Complete `done` instead of throwing; the failure was
                    // already reported via onAdDisplayFailed above.
                    done.complete(Unit)
                }
            }

            // Events that tryHandleCurrentEvent did not map are dropped.
            null -> Unit
        }
    }
}
