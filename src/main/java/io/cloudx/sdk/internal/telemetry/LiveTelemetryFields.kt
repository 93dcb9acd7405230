package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.common.service.AppInForegroundState
import io.cloudx.sdk.internal.common.service.AppUptime
import io.cloudx.sdk.internal.connectioninfo.NetworkFacts
import io.cloudx.sdk.internal.connectioninfo.NetworkFactsSnapshot
import io.cloudx.sdk.internal.connectioninfo.putInto

import org.json.JSONObject

/**
 * Snapshot of the **volatile** per-emit telemetry fields that describe the live state of the
 * device / app at the moment of an emit.
 *
 * **What goes here**:
 * - Current network state — via `NetworkFacts.current()`.
 * - Current app foreground state — via `AppInForegroundState.isInForeground()`.
 * - App uptime — via `AppUptime.millis()` and `AppUptime.wallMillis()`.
 */
internal data class LiveTelemetryFields(
    val networkFacts: NetworkFactsSnapshot,
    val appInForeground: Boolean?,
    val appUptimeMs: Long,
    val appUptimeWallMs: Long,
) {

    /** Writes these fields into the given header object. */
    fun putInto(header: JSONObject) {
        networkFacts.putInto(header)
        // The key is written only when foreground state is known; a null leaves "appInForeground"
        // out of the header rather than writing a null value.
        appInForeground?.let { header.put("appInForeground", it) }
        // Both uptime values are always written, so existing keys with these names in the header
        // are replaced.
        header.put("appUptimeMs", appUptimeMs)
        header.put("appUptimeWallMs", appUptimeWallMs)
    }

    /**
     * Each call reads fresh values, so build a new snapshot for every emit instead of reusing an
     * old one.
     */
    companion object {
        /** Reads the current device state. */
        fun read(): LiveTelemetryFields = LiveTelemetryFields(
            networkFacts = NetworkFacts.current(),
            appInForeground = AppInForegroundState.isInForeground(),
            appUptimeMs = AppUptime.millis(),
            appUptimeWallMs = AppUptime.wallMillis(),
        )
    }
}
