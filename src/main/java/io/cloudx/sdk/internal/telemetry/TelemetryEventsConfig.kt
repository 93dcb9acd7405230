package io.cloudx.sdk.internal.telemetry

/**
 * Config for the events sender.
 *
 * Retries use [retryBaseDelaySeconds] as the base delay; [maxPendingStoreSizeBytes] caps the
 * size of the pending store.
 */
data class TelemetryEventsConfig(
    val maxRetries: Int = 3,
    val retryBaseDelaySeconds: Double = 1.0,
    val maxPendingStoreSizeBytes: Long = 5L * 1024L * 1024L,
    /** Events that emit at most once per auction. */
    val oncePerAuctionEvents: Set<String> = emptySet(),
)
