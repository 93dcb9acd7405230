@file:JvmName("DebuggerTestAdDriverKt")

package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.CloudXAdView

/**
 * Loads a banner/MREC [CloudXAdView] as a single one-off request.
 *
 * Auto-refresh is stopped first unless it is already disabled, then a single
 * [CloudXAdView.load] is started.
 */
internal fun CloudXAdView.loadOnce(autoRefreshDisabled: Boolean) {
    // Stopping auto-refresh keeps the view to the one requested load.
    if (!autoRefreshDisabled) stopAutoRefresh()
    load()
}
