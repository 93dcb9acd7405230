/*
 * Times a block against the provider's uptime clock and reports the elapsed milliseconds as the
 * WebView-creation metric, returning the block's result unchanged.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.common.service.TimeProviderService

/** Runs [block] and tracks how long it took as [RendererMetricName.WEBVIEW_CREATE_MS]. */
internal inline fun <T> RendererTelemetry.trackWebViewCreate(
    timeProvider: TimeProviderService = TimeProviderService(),
    block: () -> T
): T {
    val startedAt = timeProvider.uptimeMillis()
    val result = block()
    // This runs only after block returns, so a throwing block records nothing, and a negative
    // difference is clamped to 0.
    track(
        RendererMetricName.WEBVIEW_CREATE_MS,
        value = (timeProvider.uptimeMillis() - startedAt).coerceAtLeast(0L)
    )
    return result
}
