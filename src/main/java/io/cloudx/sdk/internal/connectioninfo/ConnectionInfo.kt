/*
 * Holds a connection type as an immutable value with data-class equality.
 */
package io.cloudx.sdk.internal.connectioninfo

internal data class ConnectionInfo(
    val type: ConnectionType
)
