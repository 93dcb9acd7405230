/*
 * Wraps the remote log wiring's stop call as a no-argument function.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.remotelog.RemoteLogWiring

internal class InitializeRemoteLogStop(private val wiring: RemoteLogWiring) : () -> Unit {
    override fun invoke() { wiring.stop() }
}
