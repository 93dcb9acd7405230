package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterInitStatus

/** Upper-case format label of a configured ad unit for the debugger. */
internal fun Config.AdUnit.formatLabel(): String = when (this) {
    is Config.AdUnit.AdView.Banner -> "BANNER"
    is Config.AdUnit.AdView.MREC -> "MREC"
    is Config.AdUnit.Interstitial -> "INTERSTITIAL"
    is Config.AdUnit.AppOpen -> "APP OPEN"
    is Config.AdUnit.Rewarded -> "REWARDED"
    is Config.AdUnit.Native -> "NATIVE"
}

/** SDK ad-type label shown in the debugger. */
internal fun AdType.label(): String = when (this) {
    AdType.AdView.Banner -> "Banner"
    AdType.AdView.MREC -> "MREC"
    AdType.Interstitial -> "Interstitial"
    AdType.AppOpen -> "App Open"
    AdType.Rewarded -> "Rewarded"
    AdType.Native -> "Native"
}

/** Whether this device is a registered test device, or "Unknown" when that was not captured. */
internal fun registeredTestDeviceLabel(snapshot: DebuggerSnapshot): String =
    snapshot.registeredTestDevice?.toString() ?: "Unknown"

/**
 * Version label: `"<appVersion> (<versionCode>)"` when both are present, otherwise whichever
 * side is not blank, or null when both are blank.
 */
internal fun AppInfo.versionLabel(): String? {
    // Blank strings count as absent, so appVersion "1.2" with versionCode "" gives "1.2" and two
    // blanks give null.
    val name = appVersion.ifBlank { null }
    val code = versionCode?.ifBlank { null }
    return when {
        name != null && code != null -> "$name ($code)"
        name != null -> name
        else -> code
    }
}

/** Adapter initialization status label shown in the debugger. */
internal fun AdapterInitStatus.label(): String = when (this) {
    AdapterInitStatus.NotStarted -> "Not started"
    AdapterInitStatus.Initializing -> "Initializing"
    // Ready is shown as "Initialized", not as the enum name.
    AdapterInitStatus.Ready -> "Initialized"
    AdapterInitStatus.Failed -> "Failed"
}
