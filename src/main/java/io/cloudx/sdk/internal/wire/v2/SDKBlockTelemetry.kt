package io.cloudx.sdk.internal.wire.v2

/**
 * The SDK block as telemetry sends it: without the foreground and uptime facts, which each
 * telemetry entry carries in its own header as they were when it was recorded.
 */
internal fun SDKBlock.forTelemetry(): SDKBlock =
    copy(appInForeground = null, appUptimeMs = null, appUptimeWallMs = null)
