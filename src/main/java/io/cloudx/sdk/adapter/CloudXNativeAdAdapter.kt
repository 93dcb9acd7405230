package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXLogger

/**
 * A network's native ad: load hands a CloudXNativeAd to the listener; the SDK tells the adapter
 * when the ad's view has been added to an ad view container.
 */
abstract class CloudXNativeAdAdapter : CloudXDestroyable {
    /**
     * Defaults to MAIN. Override it to have load called on a background thread.
     */
    open val loadThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    abstract fun load(params: CloudXAdapterLoadParams)
    /**
     * Empty by default. Called once the ad's view is in a container.
     */
    open fun onAttachedToAdViewContainer() {}
    abstract override fun destroy()
}

/** Builds a network's native ad adapter; loaded by class name as `<prefix>NativeFactory`. */
abstract class CloudXNativeAdAdapterFactory {
    /**
     * Found by class name as <prefix>NativeFactory, so renaming the class breaks discovery.
     */
    abstract fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter
}

/** What [CloudXNativeAdAdapterFactory.create] gets. */
interface CloudXNativeAdAdapterParams {
    val context: Context
    val adUnitId: String
    val adm: String
    val serverExtras: Bundle
    val localExtras: Map<String, Any>
    val listener: CloudXNativeAdAdapterListener
    val logger: CloudXLogger
    val sdkVersion: String
    val sdkVersionCode: Int
}
