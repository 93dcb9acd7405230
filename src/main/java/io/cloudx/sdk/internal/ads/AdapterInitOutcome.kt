/*
 * Holds the milliseconds spent waiting on adapter initialization and whether it failed.
 */
package io.cloudx.sdk.internal.ads

internal data class AdapterInitOutcome(
    val waitedMs: Long,
    val failed: Boolean,
)
