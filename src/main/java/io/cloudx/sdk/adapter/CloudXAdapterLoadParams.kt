package io.cloudx.sdk.adapter

/**
 * What an adapter's load gets. An adapter calls [tryStartNetworkRequest] right before it sends its
 * network request; false means the SDK no longer wants the request started.
 */
interface CloudXAdapterLoadParams {
    /**
     * On false, the adapter sends no network request for this load.
     */
    fun tryStartNetworkRequest(): Boolean
}
