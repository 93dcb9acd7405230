package io.cloudx.sdk.internal.ads.coordinator

/** Runs one background preload for an ad unit. */
internal fun interface PreloadLoader {
    suspend fun load(): PreloadOutcome
}
