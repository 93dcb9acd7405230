package io.cloudx.sdk.internal.adapter

import io.cloudx.sdk.adapter.CloudXAdapterLoadParams

/** Load params; asking to start the network request runs the SDK's start gate. */
internal class LoadParamsImpl(
    private val tryStart: () -> Boolean,
) : CloudXAdapterLoadParams {
    /**
     * Runs the gate on every call, and the gate may answer false.
     */
    override fun tryStartNetworkRequest(): Boolean = tryStart()
}
