package io.cloudx.sdk.internal.connectioninfo

/**
 * One connectivity snapshot. Each field is `null` when it could not be determined:
 * - [rawConnectionType]: transport of the active network — `wifi`/`ethernet`/`vpn`/`cellular_2g`/`3g`/`4g`/`5g`/
 *   `cellular_unknown`/`other`, `none` when the active network has no capabilities.
 * - [networkAvailable]: whether the active network has the INTERNET capability.
 * - [networkBlocked]: the active connection's detailed state is BLOCKED.
 * - [dataSaver]: Android Data Saver / restricted background is enabled (API 24+).
 * - [metered]: the active connection is metered.
 * - [networkState]: the framework `NetworkInfo.DetailedState` of the active connection (lower-cased),
 *   `none` when the state is unknown.
 */
internal data class NetworkFactsSnapshot(
    val rawConnectionType: String?,
    val networkAvailable: Boolean?,
    val networkBlocked: Boolean?,
    val dataSaver: Boolean?,
    val metered: Boolean?,
    val networkState: String? = null,
)
