package io.cloudx.adapter.meta

import com.facebook.ads.AdSettings

/**
 * Declared at file level and never read or set in these files.
 */
private var isInitialized = false

/**
 * Enable or disable test mode for Meta Audience Network.
 * Also toggles Meta's debug build flag.
 *
 * @param enable true to enable test mode, false to disable
 */
internal fun enableMetaAudienceNetworkTestMode(enable: Boolean) {
    AdSettings.setTestMode(enable)
    // Both flags follow the same switch, so test mode and the debug build flag are never left out
    // of step.
    AdSettings.setDebugBuild(enable)
}

/**
 * Get the mediation service identifier.
 *
 * @return SDK identifier string containing both internal version and adapter version
 */
internal fun getMediationServiceIdentifier(): String {
    return "CLOUDX_6.22.0.2:6.22.0"
}
