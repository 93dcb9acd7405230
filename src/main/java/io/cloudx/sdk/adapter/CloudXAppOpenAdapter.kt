package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXLogger

/** A network's app-open ad: load, then show once [isAdReady]; calls run on the named threads. */
abstract class CloudXAppOpenAdapter : CloudXDestroyable {
    /**
     * Both default to MAIN. Load and show can each be moved on their own.
     */
    open val loadThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN
    open val showThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    /**
     * By the class contract, show comes only after this returns true.
     */
    abstract fun isAdReady(): Boolean
    abstract fun load(params: CloudXAdapterLoadParams)
    abstract fun show(params: CloudXAdapterShowParams)
    abstract override fun destroy()
}

/** Builds a network's app-open adapter; loaded by class name as `<prefix>AppOpenFactory`. */
abstract class CloudXAppOpenAdapterFactory {
    /**
     * Found by class name as <prefix>AppOpenFactory, so renaming the class breaks discovery.
     */
    abstract fun create(params: CloudXAppOpenAdapterParams): CloudXAppOpenAdapter
}

/** What [CloudXAppOpenAdapterFactory.create] gets. */
interface CloudXAppOpenAdapterParams {
    val context: Context
    val adUnitId: String
    val adm: String
    val serverExtras: Bundle
    val localExtras: Map<String, Any>
    val listener: CloudXAppOpenAdapterListener
    val logger: CloudXLogger
    val sdkVersion: String
    val sdkVersionCode: Int
}

/** Callbacks from an app-open adapter; extraInfo is optional. */
interface CloudXAppOpenAdapterListener : CloudXAdapterErrorListener {
    /**
     * The null default lets Kotlin callers leave out extraInfo.
     */
    fun onAdLoaded(extraInfo: Bundle? = null)
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
}
