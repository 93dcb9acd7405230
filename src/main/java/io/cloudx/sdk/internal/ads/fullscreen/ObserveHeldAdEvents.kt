package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.flow.FlowCollector

/**
 * Watches a held ad's wrapper events. When an event carries ADAPTER_AD_EXPIRED, the ad is handed to
 * [onHeldAdExpired]; all other events are ignored. The collection never completes on its own.
 */
private suspend fun FullscreenAdManager<*, *>.observeHeldAdEvents(loadedAd: LoadedAd<*>) {
    // Throws ClassCastException if the held ad's wrapper isn't a FullscreenAdWrapper.
    val fullscreen = loadedAd.wrapper as FullscreenAdWrapper<*>
    fullscreen.event.collect { event ->
        val error = eventError(event) ?: return@collect
        if (error.code == CloudXErrorCode.ADAPTER_AD_EXPIRED) {
            val m = this
            m.onHeldAdExpired(loadedAd)
            // This only ends the current event; collection goes on, so a later expiry event
            // reaches onHeldAdExpired again.
            return@collect
        }
    }
}
