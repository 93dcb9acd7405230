package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXLogger

/** A network's interstitial ad: load, then show once [isAdReady]; calls run on the named threads. */
abstract class CloudXInterstitialAdapter : CloudXDestroyable {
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

/** Builds a network's interstitial adapter; loaded by class name as `<prefix>InterstitialFactory`. */
abstract class CloudXInterstitialAdapterFactory {
    /**
     * Found by class name as <prefix>InterstitialFactory. Implement
     * CloudXAppOpenFallbackUnsupported to keep its adapters out of app-open slots.
     */
    abstract fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter
}

/** Marks an interstitial factory whose adapters must not stand in for app-open ads. */
interface CloudXAppOpenFallbackUnsupported

/** What [CloudXInterstitialAdapterFactory.create] gets. */
interface CloudXInterstitialAdapterParams {
    val context: Context
    val adUnitId: String
    val adm: String
    val serverExtras: Bundle
    val localExtras: Map<String, Any>
    val listener: CloudXInterstitialAdapterListener
    val logger: CloudXLogger
    val sdkVersion: String
    val sdkVersionCode: Int
}

/** Callbacks from an interstitial adapter; extraInfo is optional. */
interface CloudXInterstitialAdapterListener : CloudXAdapterErrorListener {
    fun onAdLoaded(extraInfo: Bundle? = null)
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
}
