package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.toCloudXError
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Fails the show when the ad does not confirm its display (`displayed`) within [showTimeoutMs]: the loaded ad
 * is destroyed, the failure is recorded and reported to the listener, and `done` is completed.
 */
internal suspend fun FullscreenAdManager<*, *>.runShowTimeout(
    terminalHandled: Ref.BooleanRef,
    impressed: Ref.BooleanRef,
    loadedAd: LoadedAd<*>,
    showAd: CloudXAd,
    done: CompletableDeferred<Unit>,
    displayed: CompletableDeferred<Unit>,
    showTimeoutMs: Long,
) {
    // Null means the timeout elapsed; a display confirmed in time skips all failure handling.
    val confirmed = withTimeoutOrNull(showTimeoutMs) { displayed.await() }
    // The shared terminal flag lets only one path finish the show; if another already handled it,
    // this timeout does nothing.
    if (confirmed == null && !terminalHandled.element) {
        // The flag is set before any reporting so a path checking it later sees the show as
        // already handled.
        terminalHandled.element = true
        // the expiry loss is only reported for an ad that never fired an impression
        if (!impressed.element && !(loadedAd.wrapper as TransferableFillWrapper).didFireImpression) reportDeferredExpiryLoss(loadedAd)
        // The ad is destroyed before the listener hears of the failure.
        destroyLastLoadedAd()
        val error = CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
            "Ad did not confirm display within ${showTimeoutMs} ms."
        )
        recordMethodShow(loadedAd.telemetry, loadedAd.winningBidderWireName, error)
        listener?.onAdDisplayFailed(showAd, error)
        // Completing done releases whatever awaits the end of the show, including the stall wait.
        done.complete(Unit)
    }
}
