package io.cloudx.sdk.internal.mediator

/** Milliseconds of device uptime (TimeProviderService.uptimeMillis). */
internal typealias UptimeMs = Long

/** Uptime in milliseconds at which an ad load started. */
internal typealias LoadStartTimeMs = Long

/** A price in US dollars per impression. */
internal typealias RevenuePerImpressionUsd = Double
