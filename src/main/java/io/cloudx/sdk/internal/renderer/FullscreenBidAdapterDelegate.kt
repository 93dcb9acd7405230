/*
 * Guards a fullscreen ad's load, readiness, show and teardown around a bid deadline. markAdLoaded
 * stores a deadline built from the bid receipt time and ttl, and a null deadline means the ad is
 * not loaded. show and clearAdLoaded reset it, so each load allows one show. isAdReady and show
 * reject an expired deadline only while deadlineEnforced returns true. destroy reports
 * leakMetricName when markTerminalDelivered was not called first.
 */
package io.cloudx.sdk.internal.renderer

import android.app.Activity
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.bid.bidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.time.Duration

internal class FullscreenBidAdapterDelegate(
    private val rendererTelemetry: RendererTelemetry,
    private val fullscreenAd: FullscreenAd,
    private val leakMetricName: String,
    private val ttl: Duration,
    private val timeProviderService: TimeProviderService,
    private val bidReceivedAtElapsedRealtime: Long? = null,
    private val deadlineEnforced: () -> Boolean = { true },
) {

    @Volatile
    private var deadline: BidDeadline? = null

    @Volatile
    private var destroyed = false

    @Volatile
    private var terminalDelivered = false

    fun clearAdLoaded() {
        deadline = null
    }

    @Synchronized
    fun destroy() {
        // Repeated calls return here, so the leak metric and the ad's destroy run once per
        // delegate.
        if (destroyed) return
        destroyed = true
        if (!terminalDelivered) {
            rendererTelemetry.track(leakMetricName)
        }
        clearAdLoaded()
        fullscreenAd.destroy()
    }

    fun isAdReady(): Boolean {
        val currentDeadline = deadline ?: return false
        return !currentDeadline.isExpired() || !deadlineEnforced()
    }

    fun load() {
        fullscreenAd.load()
    }

    fun markAdLoaded() {
        deadline = bidDeadline(bidReceivedAtElapsedRealtime, ttl, timeProviderService)
    }

    fun markTerminalDelivered() {
        terminalDelivered = true
    }

    fun show(activity: Activity): CloudXErrorCode? {
        val currentDeadline = deadline
        val guardError: CloudXErrorCode? = when {
            currentDeadline == null -> CloudXErrorCode.ADAPTER_AD_NOT_READY
            // With enforcement off, an expired deadline still lets the ad show.
            currentDeadline.isExpired() && deadlineEnforced() -> CloudXErrorCode.ADAPTER_AD_EXPIRED
            else -> null
        }
        if (guardError == null) {
            fullscreenAd.show(activity)
        }
        // The deadline is cleared whether or not the ad was shown, so a second show returns
        // ADAPTER_AD_NOT_READY until markAdLoaded runs again.
        clearAdLoaded()
        return guardError
    }
}
