package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger

/** Supplies an adapter's bid-request extras (e.g. its bid token), on [extrasThreadRequirement]. */
abstract class CloudXAdapterBidRequestExtrasProvider {
    /**
     * Defaults to MAIN. provideExtras is called on the thread this names.
     */
    open val extrasThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    /**
     * Returns nothing. It answers through params.listener, with either the extras or a failure.
     */
    abstract fun provideExtras(params: CloudXAdapterBidExtrasParams)
}

/** What [CloudXAdapterBidRequestExtrasProvider.provideExtras] and a readiness snapshot get. */
interface CloudXAdapterBidExtrasParams {
    val context: Context
    val adUnitId: String
    val adFormat: CloudXAdFormat
    val serverExtras: Bundle
    val localExtras: Map<String, Any>
    val listener: CloudXAdapterBidExtrasListener
    val logger: CloudXLogger
    val sdkVersion: String
    val sdkVersionCode: Int
}

/** Receives the extras an adapter provides, or why it could not. */
interface CloudXAdapterBidExtrasListener {
    /**
     * Two overloads, a Bundle or a flat string map. Either one reports the extras.
     */
    fun onExtrasProvided(extras: Bundle)
    fun onExtrasProvided(extras: Map<String, String>)
    fun onExtrasProvisionFailed(error: CloudXError)
}

/** Reports whether an adapter is ready to take a request, as a snapshot bundle (null: unknown). */
interface CloudXAdapterRequestReadinessProvider {
    /**
     * Returns at once, unlike provideExtras. Null means readiness is unknown.
     */
    fun snapshot(params: CloudXAdapterBidExtrasParams): Bundle?
}
