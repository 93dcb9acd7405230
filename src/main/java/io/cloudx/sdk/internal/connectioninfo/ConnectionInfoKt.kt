/*
 * Maps a nullable connection type to OpenRTB codes: null or Unknown give 0, Ethernet 1, Wi-Fi 2,
 * unknown mobile 3, 2G–5G 4–7.
 */
@file:JvmName("ConnectionInfoKt")

package io.cloudx.sdk.internal.connectioninfo

internal fun ConnectionType?.toOrtbConnectionType(): Int {
    return when (this) {
        null -> 0

        ConnectionType.WIFI -> 2

        ConnectionType.Mobile2g -> 4
        ConnectionType.Mobile3g -> 5
        ConnectionType.Mobile4g -> 6
        ConnectionType.Mobile5g -> 7

        ConnectionType.MobileUnknown -> 3

        ConnectionType.Ethernet -> 1

        ConnectionType.Unknown -> 0
    }
}
