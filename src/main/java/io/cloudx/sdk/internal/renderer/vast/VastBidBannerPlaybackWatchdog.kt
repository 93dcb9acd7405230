/*
 * After the timeout, fails a banner that is not destroyed and whose playback is not terminal: it
 * records telemetry, fires the display error beacon, reports the failure, then destroys the
 * banner.
 */
package io.cloudx.sdk.internal.renderer.vast

import kotlinx.coroutines.delay

internal suspend fun VastBidBanner.runPlaybackWatchdog(watchdogTimeoutMs: Long) {
    delay(watchdogTimeoutMs)
    if (!destroyed && !playbackTerminal) {
        rendererTelemetry.track(
            metricName = "renderer_render_failed",
            reason = "post_load_failure",
            errorDomain = "io.cloudx.vast.media",
        )
        fireDisplayErrorBeacon()
        failAfterLoad("Inline VAST playback stalled.")
        destroy()
    }
}
