@file:JvmName("DebuggerAdUnitsActivityKt")

package io.cloudx.sdk.internal.debugger.ui

import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.debugger.DebuggerTestAdDriver

/** Show confirmation timeout of the ad unit; null for AdView and Native ad units. */
internal fun showConfirmationTimeoutMillisOrNull(adUnit: Config.AdUnit): Int? =
    when (adUnit) {
        is Config.AdUnit.Interstitial -> adUnit.showConfirmationTimeoutMillis
        is Config.AdUnit.AppOpen -> adUnit.showConfirmationTimeoutMillis
        is Config.AdUnit.Rewarded -> adUnit.showConfirmationTimeoutMillis
        is Config.AdUnit.AdView,
        is Config.AdUnit.Native,
        -> null
    }

/** Row shown only when post-bid is enabled; null otherwise. */
internal fun buildPostBidEnabledRow(postBidEnabled: Boolean?): DebuggerRow.Detail? =
    if (postBidEnabled == true) {
        DebuggerRow.Detail("Post Bid Enabled", "true")
    } else {
        null
    }

/**
 * Returns the driver to use for [adUnit]: [current] when it already drives the very same ad unit
 * instance (compared by identity), otherwise destroys [current] and creates a new driver via
 * [create], or returns null when [adUnit] is null.
 */
internal fun replaceTestAdDriver(
    current: DebuggerTestAdDriver?,
    adUnit: Config.AdUnit?,
    create: (Config.AdUnit) -> DebuggerTestAdDriver,
): DebuggerTestAdDriver? {
    // Identity, not equality: an equal but new config instance still gets a fresh driver. Two
    // nulls also match here, returning null without destroying anything.
    if (current?.adUnit === adUnit) return current
    // The old driver is destroyed before the new one is created, so two drivers never run for one
    // screen.
    current?.destroy()
    return adUnit?.let(create)
}
