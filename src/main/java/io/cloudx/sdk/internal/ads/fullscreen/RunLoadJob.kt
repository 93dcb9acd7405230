/*
 * Runs one fullscreen load and turns its result into manager state changes through the manager's
 * own helpers. A successful fill is checked for expiry in two ways: first by the wrapper's
 * isExpired flag, then, only for SDK auctions, by isPartnerExpired. Either kind of expiry reports
 * telemetry, releases the unheld fill and takes the same onLoadFailed path as a real failure. A
 * usable fill is stamped with the loader's last winning bidder and routed by intent, and the token
 * cleanup runs whatever the outcome, cancellation included.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.LoadMarker
import io.cloudx.sdk.internal.ads.LoadPublisherExtras
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator.LoadToken
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager.ExpiredReload
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager.ShowRecovery
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.withContext

/**
 * The body of a fullscreen load job. Runs [loader] under [marker] (if any) plus the publisher
 * [extras], then routes the outcome by [intent].
 *
 * Always finishes [token] and clears whichever of [loadToken] / [detachedLoadToken] /
 * [recoveryLoadToken] still points at it.
 */
private suspend fun FullscreenAdManager<*, *>.runLoadJob(
    marker: LoadMarker?,
    extras: Map<String, Any>,
    intent: LoadIntent,
    reload: ExpiredReload?,
    recovery: ShowRecovery?,
    token: LoadToken,
    loader: AdLoader<*>,
    auctionStartTimestamp: Long,
    sdkAuction: Boolean,
) {
    try {
        // The marker, when present, joins the coroutine context beside the extras element; with no
        // marker, EmptyCoroutineContext adds nothing, so only the extras reach the loader.
        val result = withContext((marker ?: EmptyCoroutineContext) + LoadPublisherExtras(extras)) {
            loader.load(auctionStartTimestamp)
        }
        when (result) {
            is CXResult.Success -> {
                // Expired at load (or expired by its partner): report it, release the fill,
                // and treat it like a failed load.
                val telemetry = result.value.telemetry
                // The wrapper check runs before the partner check, so an ad expired both ways is
                // reported once, as LoadPastDeadline.
                if ((result.value.wrapper as FullscreenAdWrapper<*>).isExpired) {
                    logger.w("Ad loaded past its bid deadline — failing the load")
                    reportExpiry(
                        result.value.wrapper as FullscreenAdWrapper<*>,
                        result.value.origin,
                        telemetry,
                        TelemetryMetric.AdExpired.Source.LoadPastDeadline,
                        loader = loader,
                    )
                    releaseUnheldFill(result.value, loader)
                    // Expiry failures pass the fill's telemetry to onLoadFailed; the failure and
                    // exception paths below have no fill and pass none.
                    onLoadFailed(
                        intent,
                        CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("Ad expired before the load completed"),
                        telemetry,
                        reload,
                        recovery,
                    )
                } else if (sdkAuction && isPartnerExpired(result.value)) {
                    logger.w("SDK fill expired by its partner — failing the load")
                    reportExpiry(
                        result.value.wrapper as FullscreenAdWrapper<*>,
                        result.value.origin,
                        telemetry,
                        TelemetryMetric.AdExpired.Source.TimerElapsed,
                        loader = loader,
                    )
                    releaseUnheldFill(result.value, loader)
                    onLoadFailed(
                        intent,
                        CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(),
                        telemetry,
                        reload,
                        recovery,
                    )
                } else {
                    logger.i("Ad loaded successfully")
                    // Stamp the auction's winning bidder onto the fill.
                    val stamped = result.value.copy(
                        winningBidderWireName = loader.lastAuctionSnapshot.winningBidderWireName,
                    )
                    // Only PUBLISHER notifies the listener, while AQ_REPLACEMENT installs
                    // silently. The reload and recovery intents need their matching argument to be
                    // non-null; otherwise checkNotNull throws IllegalStateException, which the
                    // Exception handler below turns into a failed load.
                    when (intent) {
                        LoadIntent.PUBLISHER -> {
                            installFill(stamped)
                            listener?.onAdLoaded(result.value.ad)
                        }
                        LoadIntent.AQ_REPLACEMENT -> installFill(stamped)
                        LoadIntent.EXPIRED_RELOAD -> onExpiredReloadFilled(checkNotNull(reload), stamped, loader)
                        LoadIntent.SHOW_RECOVERY -> onShowRecoveryFilled(checkNotNull(recovery), stamped, loader)
                    }
                }
            }
            is CXResult.Failure -> {
                logger.e("Ad load failed: ${result.error.formattedMessage}", result.error.cause)
                onLoadFailed(intent, result.error, reload = reload, recovery = recovery)
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still cancels instead of being reported as a
        // load failure. On the JVM the coroutine CancellationException is this same
        // java.util.concurrent type.
        throw e
    } catch (e: Exception) {
        logger.e("Unexpected error during ad load", e)
        onLoadFailed(intent, e.toCloudXError(), reload = reload, recovery = recovery)
    } finally {
        token.finish()
        // The identity checks clear only the fields still holding this token, so a token stored
        // there by a newer load is left alone.
        if (loadToken === token) loadToken = null
        if (detachedLoadToken === token) detachedLoadToken = null
        if (recoveryLoadToken === token) recoveryLoadToken = null
    }
}
