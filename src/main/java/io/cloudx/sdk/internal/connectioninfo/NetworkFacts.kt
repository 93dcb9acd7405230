package io.cloudx.sdk.internal.connectioninfo

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import io.cloudx.sdk.internal.common.service.TimeProviderService
import java.util.Locale

/**
 * Gathers connectivity facts of the active network into a [NetworkFactsSnapshot].
 * A snapshot is reused for [TTL_MS] on the monotonic clock. Reads never throw: a failing
 * framework call leaves its field `null`, and without a [ConnectivityManager] every field is `null`.
 */
internal object NetworkFacts {

    // VERSION.SDK_INT >= 24 (Android 7.0): ConnectivityManager.getRestrictBackgroundStatus (data saver).
    private const val API_N = 24

    // Reported when a network or state is present but its value cannot be determined.
    private const val NONE = "none"

    // How long a gathered snapshot is reused.
    private const val TTL_MS = 1000L

    private val reader = Reader(
        connectivityManager = { ConnectionInfoProvider.currentOrNull()?.connectivityManager },
        cellularGeneration = { ConnectionInfoProvider.currentOrNull()?.mobileConnectionType() },
        sdkInt = Build.VERSION.SDK_INT,
        elapsedRealtime = TimeProviderService()::elapsedRealtime,
    )

    private val UNKNOWN = NetworkFactsSnapshot(
        rawConnectionType = null,
        networkAvailable = null,
        networkBlocked = null,
        dataSaver = null,
        metered = null,
        networkState = null,
    )

    /**
     * Returns the current connectivity snapshot, or [UNKNOWN] (every field `null`) when no
     * [ConnectivityManager] is available. Never throws.
     */
    fun current(): NetworkFactsSnapshot = reader.current()

    class Reader(
        private val connectivityManager: () -> ConnectivityManager?,
        private val cellularGeneration: () -> ConnectionType?,
        private val sdkInt: Int,
        private val elapsedRealtime: () -> Long,
    ) {
        private class Cached(val facts: NetworkFactsSnapshot, val atMs: Long)

        // Concurrent callers may each rebuild a snapshot; the last write wins, which is harmless
        // since any fresh snapshot is valid.
        @Volatile
        private var cached: Cached? = null

        private fun rawConnectionType(capabilities: NetworkCapabilities): String = when {
            // VPN is checked first because a VPN network usually also reports its underlying
            // transport; the order decides which label wins.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            // A failing cellular generation lookup falls back to "cellular_unknown" rather than
            // dropping the whole field.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> when (read { cellularGeneration() }) {
                ConnectionType.Mobile2g -> "cellular_2g"
                ConnectionType.Mobile3g -> "cellular_3g"
                ConnectionType.Mobile4g -> "cellular_4g"
                ConnectionType.Mobile5g -> "cellular_5g"
                else -> "cellular_unknown"
            }
            else -> "other"
        }

        // Runs a framework read; an exception or linkage error yields an absent (null) value.
        private inline fun <T> read(block: () -> T): T? =
            try {
                block()
            } catch (e: Exception) {
                null
            } catch (e: LinkageError) {
                null
            }

        private class ActiveNetwork(val capabilities: NetworkCapabilities?)

        private class ActiveState(val detailedState: NetworkInfo.DetailedState?)

        private fun snapshot(cm: ConnectivityManager): NetworkFactsSnapshot {
            val network = read {
                // A null activeNetwork still yields an ActiveNetwork with null capabilities, so
                // the snapshot reports "none"; only a throwing call leaves network null and the
                // derived fields absent.
                ActiveNetwork(cm.activeNetwork?.let { cm.getNetworkCapabilities(it) })
            }
            val capabilities = network?.capabilities
            val state = read { ActiveState(cm.activeNetworkInfo?.detailedState) }
            val rawConnectionType = read {
                if (network != null) {
                    if (capabilities == null) NONE else rawConnectionType(capabilities)
                } else {
                    null
                }
            }
            /**
             * With an active network but no capabilities this is false, not null.
             */
            val networkAvailable = if (network != null) {
                capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } else {
                null
            }
            /**
             * Null when reading the legacy NetworkInfo failed; a null detailed state counts as not
             * blocked.
             */
            val networkBlocked = state?.let { it.detailedState == NetworkInfo.DetailedState.BLOCKED }
            val dataSaver = if (sdkInt >= API_N) {
                read { cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED }
            } else {
                null
            }
            val metered = capabilities?.let { !it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) }
            /**
             * A present NetworkInfo without a detailed state reports "none" instead of omitting
             * the field; Locale.ROOT keeps the lower-casing stable in every locale.
             */
            val networkState = state?.let { it.detailedState?.name?.lowercase(Locale.ROOT) ?: NONE }
            return NetworkFactsSnapshot(
                rawConnectionType = rawConnectionType,
                networkAvailable = networkAvailable,
                networkBlocked = networkBlocked,
                dataSaver = dataSaver,
                metered = metered,
                networkState = networkState,
            )
        }

        fun current(): NetworkFactsSnapshot {
            val nowMonotonicMs = read { elapsedRealtime() }
            // The cached snapshot is reused only while 0 <= age < TTL on the monotonic clock.
            cached?.takeIf { nowMonotonicMs != null && nowMonotonicMs - it.atMs in 0L until TTL_MS }
                ?.let { return it.facts }
            // The missing-manager result is not cached, so the next call retries immediately.
            val connectivityManager = read { connectivityManager() } ?: return UNKNOWN
            val snapshot = snapshot(connectivityManager)
            // Without a clock reading there is no age to compare against, so the snapshot is
            // returned but not stored.
            if (nowMonotonicMs != null) {
                cached = Cached(snapshot, nowMonotonicMs)
            }
            return snapshot
        }
    }
}
