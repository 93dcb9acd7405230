package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Stall recovery for a show: when the show is not finished (`done`) within [stallMs], the stall is logged and
 * tracked, and the show is closed with the reason `show_stall`.
 */
internal suspend fun FullscreenAdManager<*, *>.runStallGrace(
    terminalHandled: Ref.BooleanRef,
    loadedAd: LoadedAd<*>,
    showAd: CloudXAd,
    done: CompletableDeferred<Unit>,
    stallMs: Long,
) {
    // Only a timeout yields null; a done completed in time falls through the when without action.
    when (withTimeoutOrNull(stallMs) { done.await() }) {
        null -> {
            if (!terminalHandled.element) {
                // Claiming the terminal flag first keeps the stall close from running alongside
                // the show timeout or a normal hide.
                terminalHandled.element = true
                logger.w("Ad activity left the foreground ${stallMs}ms ago with no hide from the network; closing the ad")
                // Missing telemetry payloads fall back to empty strings, and the bid payload falls
                // back to the wrapper's own, so the metric is always sent.
                TelemetryMetricsCollector.instance.track(
                    TelemetryMetric.ShowStallRecovered(
                        auction = loadedAd.telemetry?.auction,
                        auctionPayload = loadedAd.telemetry?.auctionPayload ?: "",
                        bidPayload = loadedAd.telemetry?.bidPayload ?: (loadedAd.wrapper as TransferableFillWrapper).bidPayload,
                        mediatorAttemptPayload = loadedAd.telemetry?.mediatorAttemptPayload ?: "",
                        duration = stallMs,
                    )
                )
                // the current ad snapshot is preferred; if reading it fails, the ad passed to show is used
                closeShow(
                    loadedAd, done = done, reasonName = "show_stall",
                    showAdProvider = {
                        runCatching { (loadedAd.wrapper as TransferableFillWrapper).currentAdSnapshot }.getOrDefault(showAd)
                    },
                )
            }
        }
    }
}
