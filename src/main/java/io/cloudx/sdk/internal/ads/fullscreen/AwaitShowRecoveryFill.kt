package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager.ShowRecovery
import kotlin.jvm.internal.Ref

/**
 * Awaits the recovery's [ShowRecovery.fill] and sets [settled] once it has completed.
 */
private suspend fun FullscreenAdManager<*, *>.awaitShowRecoveryFill(
    recovery: ShowRecovery,
    settled: Ref.BooleanRef,
): LoadedAd<*> {
    val ad = recovery.fill.await()
    // Set only when the await returns normally. If the fill fails or the wait is cancelled,
    // settled is left unchanged.
    settled.element = true
    return ad
}
