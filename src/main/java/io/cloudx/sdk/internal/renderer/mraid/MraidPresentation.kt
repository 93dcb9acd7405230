/*
 * Plain holder grouping an MRAID web view with its optional visibility callback, close-button
 * delay, rewarded flag and telemetry.
 */
package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.renderer.RendererTelemetry

import kotlin.time.Duration

internal class MraidPresentation(
    val webView: MraidWebView,
    val onVisible: (() -> Unit)?,
    val closeButtonDelay: Duration,
    val isRewarded: Boolean,
    val rendererTelemetry: RendererTelemetry
)
