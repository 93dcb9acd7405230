package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// --- Event observer ---

/**
 * Observes the wrapper's impression / closed / clicked / revenue events and dispatches them
 * into the manager.
 *
 * CloudX-served winners dispatch revenue through [AdRevenueDispatcher.dispatch]; external
 * mediators go through [AdRevenueDispatcher.dispatchToAdListener].
 *
 * Spawns two sibling collectors: (1) events from [NativeWrapper.event]; (2) post-load adapter
 * errors via [NativeWrapper.lastErrorEvent].
 */
internal fun CoroutineScope.observeEvents(
    wrapper: NativeWrapper,
    manager: NativeManager,
    loadedAd: LoadedAd<NativeWrapper>,
    bidderWireName: String,
    operationJob: Job?,
) {
    launch {
        // Runs until the scope is cancelled; events arrive in emission order on one collector.
        wrapper.event.collect { event ->
            when (event) {
                is NativeWrapperEvent.Impression -> {
                    manager.logger.i("Native ad impression")
                    // Cancel any pending finite-TTL expiry — the ad was shown.
                    manager.currentImpressionFired = true
                    // Latch the single-shot expiry flag so `onNativeAdExpired` does not fire
                    // after an impression.
                    manager.expiryDelivered = true
                    // Clearing both job and deadline means a later foreground does not restart the
                    // countdown.
                    manager.expirationJob?.cancel()
                    manager.expirationJob = null
                    manager.expirationDeadline = null
                    manager.coordinator.onImpression(
                        networkName = event.ad.networkName,
                        config = manager.liveSettingsReader().preloadConfig,
                    )
                    // Feed the ad quality gate.
                    AdQualityGateHolder.notifyDisplayed(wrapper)
                }
                is NativeWrapperEvent.RevenuePaid -> when (loadedAd.origin) {
                    // Per-wrapper origin decides the revenue recipient.
                    AdOrigin.CLOUDX_AUCTION -> AdRevenueDispatcher.dispatch(event.ad, manager.revenueListener)
                    // Every AdOrigin branch is covered, so the when needs no else.
                    AdOrigin.EXTERNAL_MEDIATOR -> AdRevenueDispatcher.dispatchToAdListener(event.ad, manager.revenueListener)
                }
                is NativeWrapperEvent.Click -> {
                    manager.logger.i("Native ad clicked")
                    manager.nativeAdListener?.onNativeAdClicked(event.ad)
                    AdQualityGateHolder.notifyClicked(wrapper)
                }
                is NativeWrapperEvent.Closed -> {
                    // Closed is single-shot; repeated events from the wrapper never reach the
                    // listener twice.
                    if (manager.closeDelivered) return@collect
                    manager.closeDelivered = true
                    // A closed ad must not later report expiry, so the expiry latch is set too.
                    manager.expiryDelivered = true
                    manager.logger.i("Native ad closed via AdChoices opt-out")
                    manager.nativeAdListener?.onNativeAdClosed(event.ad)
                    AdQualityGateHolder.notifyClosed(wrapper)
                }
                is NativeWrapperEvent.Expired -> manager.fireExpired(loadedAd)
                is NativeWrapperEvent.Error -> {
                    // Post-load error: warn only, no listener dispatch.
                    manager.logger.w("Native ad error: ${event.error.formattedMessage}")
                }
                is NativeWrapperEvent.NativeAdLoaded -> {
                    // No-op so the when stays exhaustive.
                }
            }
        }
    }
    // Sibling collector: post-load adapter error. Dismisses the ad and surfaces the error via
    // onNativeAdLoadFailed.
    launch {
        // Suspends until the first non-null error; the elvis return is only a null-safety guard,
        // since first already filtered nulls.
        val postEventErrorRef = wrapper.lastErrorEvent.first { it != null } ?: return@launch
        // Record the render failure against the bidder, only when the ad had actually loaded.
        if (wrapper.loadedAtUptimeMs > 0L) {
            // Uptime clock on both sides, so a wall-clock change cannot skew the latency; a zero
            // load time means no load and is skipped above.
            val renderLatency = manager.timeProvider.uptimeMillis() - wrapper.loadedAtUptimeMs
            manager.adLoader.recordBidderRenderFailure(
                bidder = bidderWireName,
                error = postEventErrorRef,
                latencyMs = renderLatency,
            )
        }
        // Only dismiss + notify when this wrapper is still the current ad, so a replacement
        // ad is not destroyed out from under the host.
        val ad = manager.currentAd
        // Reference identity, not equality: a replacement ad with an equal wrapper must not be
        // torn down.
        if (ad == null || ad.wrapper !== wrapper) return@launch
        manager.logger.e("Post-load adapter error: ${postEventErrorRef.formattedMessage} — destroying native ad")
        // Clears dedup before detaching, while currentAd still points at the failing fill.
        manager.clearDedupForFill(manager.currentAd)
        val toDestroy = manager.detachCurrent()
        toDestroy?.destroy()
        // Clears loadJob only if it is still this operation's job, so a newer load's job is left
        // alone.
        if (operationJob != null && manager.loadJob === operationJob) manager.loadJob = null
        manager.nativeAdListener?.onNativeAdLoadFailed(manager.adUnitId, postEventErrorRef)
    }
}
