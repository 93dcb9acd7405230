/*
 * Tracks WebView clicks: the destination scheme is recorded only when the URL parses and its
 * scheme is on the external allow list, then latency is recorded when known.
 */
package io.cloudx.sdk.internal.renderer

import android.net.Uri
import java.util.Locale

/**
 * Parse failures and disallowed schemes both give null, so no destination metric is sent.
 */
internal fun clickDestinationScheme(url: String): String? =
    runCatching {
        Uri
            .parse(url)
            .scheme
            ?.lowercase(Locale.ROOT)
    }.getOrNull()
        ?.takeIf(RendererClickUrlPolicy::isAllowedScheme)

internal fun RendererTelemetry.trackWebViewClick(
    url: String,
    latencyMs: Long?,
) {
    clickDestinationScheme(url)?.let { scheme ->
        track("renderer_click_destination", scheme)
    }
    trackWebViewClickLatency(latencyMs)
}

internal fun RendererTelemetry.trackWebViewClickLatency(latencyMs: Long?) {
    if (latencyMs != null) {
        track("renderer_click_latency_ms", value = latencyMs)
    }
}
