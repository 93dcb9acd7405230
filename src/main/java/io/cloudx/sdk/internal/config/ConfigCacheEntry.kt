/*
 * One cached Remote Config body, with optional revision and fetch time.
 */
package io.cloudx.sdk.internal.config

/**
 * readEntry leaves fetchedAtMs null when the stored time is missing or negative.
 */
data class ConfigCacheEntry(
    val body: String,
    val revision: ConfigRevision?,
    val fetchedAtMs: Long?,
)
