package io.cloudx.sdk.mediator

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd

/** A mediator's native ad: the SDK sets [listener] and calls load; the ad comes back loaded. */
abstract class CloudXNativeAdMediator {
    /**
     * This is null until the SDK sets it after create, and load reports only through it.
     */
    var listener: CloudXNativeAdMediatorListener? = null
    /**
     * Native has no show call, so this is its only thread requirement.
     */
    open val loadThreadRequirement: CloudXMediatorThreadRequirement = CloudXMediatorThreadRequirement.MAIN

    abstract fun load(params: CloudXNativeAdMediatorLoadParams)
    abstract fun destroy()
}

/** Builds a mediator's native ad; loaded by class name as `<package>.NativeFactory`. */
abstract class CloudXNativeAdMediatorFactory {
    abstract fun create(params: CloudXNativeAdMediatorParams): CloudXNativeAdMediator
}

/** Lifecycle listener for native ads. */
interface CloudXNativeAdMediatorListener {
    /**
     * The loaded ad arrives here, not as a return value, because load returns nothing.
     */
    fun onAdLoaded(nativeAd: CloudXNativeAd, adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdLoadFailed(error: CloudXError, extras: Bundle)
    fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdExpired(adInfo: CloudXMediatorAdInfo, extras: Bundle)
}
