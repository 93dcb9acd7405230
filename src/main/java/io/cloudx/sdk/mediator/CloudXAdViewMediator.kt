package io.cloudx.sdk.mediator

import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXError

/** A mediator's banner/MREC: the SDK sets [listener] and calls load; the view comes back loaded. */
abstract class CloudXAdViewMediator {
    /**
     * The SDK assigns this before load; the mediator reports all outcomes through it.
     */
    var listener: CloudXAdViewMediatorListener? = null
    /**
     * By default, load is called on the main thread; override this to allow other threads.
     */
    open val loadThreadRequirement: CloudXMediatorThreadRequirement = CloudXMediatorThreadRequirement.MAIN

    abstract fun load(params: CloudXAdViewMediatorLoadParams)
    abstract fun destroy()
}

/** Builds a mediator's banner/MREC; loaded by class name as `<package>.AdViewFactory`. */
abstract class CloudXAdViewMediatorFactory {
    /**
     * The factory is found by class name, so its package and name must match the documented form.
     */
    abstract fun create(params: CloudXAdViewMediatorParams): CloudXAdViewMediator
}

/** Lifecycle listener for banner/MREC ads. */
interface CloudXAdViewMediatorListener {
    fun onAdLoaded(view: View, adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdLoadFailed(error: CloudXError, extras: Bundle)
    fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle)
    fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdExpanded(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdCollapsed(adInfo: CloudXMediatorAdInfo, extras: Bundle)
}
