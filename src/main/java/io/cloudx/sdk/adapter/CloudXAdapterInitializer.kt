package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger

/**
 * An adapter's entry point for starting its network SDK. The SDK calls [initialize] once, on the
 * thread [initThreadRequirement] names; the adapter answers through the params' listener.
 */
abstract class CloudXAdapterInitializer {
    /**
     * Defaults to MAIN. Override it to have initialize run on a background thread.
     */
    open val initThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    /**
     * Returns nothing. It reports the outcome through params.listener: onInitialized or
     * onInitializationFailed.
     */
    abstract fun initialize(params: CloudXAdapterInitParams)
}

/** What an adapter's [CloudXAdapterInitializer.initialize] gets. */
interface CloudXAdapterInitParams {
    val context: Context
    val serverExtras: Bundle
    val localExtras: Map<String, Any>
    val testMode: Boolean
    val listener: CloudXAdapterInitListener
    val logger: CloudXLogger
    val sdkVersion: String
    val sdkVersionCode: Int
}

/** The outcome of an adapter's initialization. */
interface CloudXAdapterInitListener {
    fun onInitialized()
    fun onInitializationFailed(error: CloudXError)
}
