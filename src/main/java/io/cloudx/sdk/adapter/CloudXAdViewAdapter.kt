package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXLogger

/**
 * A network's banner or MREC: load hands the view to the listener; the SDK tells the adapter when
 * that view has been added to the ad view container.
 */
abstract class CloudXAdViewAdapter : CloudXDestroyable {
    /**
     * Defaults to MAIN. An adapter overrides it to have load called on a background thread.
     */
    open val loadThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    abstract fun load(params: CloudXAdapterLoadParams)
    /**
     * Empty by default. Called once the loaded view is in the container, so work that needs an
     * attached view belongs here.
     */
    open fun onAttachedToAdViewContainer() {}
    abstract override fun destroy()
}

/**
 * An ad view adapter that also implements this gets told when its view becomes visible in the
 * container; its attach, rendering and teardown work is serialized by the SDK.
 */
interface CloudXAdViewForegroundListener {
    fun onVisibleInAdViewContainer()
}

/** Builds a network's ad view adapter; loaded by class name as `<prefix>AdViewFactory`. */
abstract class CloudXAdViewAdapterFactory {
    abstract fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter
}

/** What [CloudXAdViewAdapterFactory.create] gets; [adViewSize] is the slot's size. */
interface CloudXAdViewAdapterParams {
    val context: Context
    val adUnitId: String
    val adm: String
    val serverExtras: Bundle
    val localExtras: Map<String, Any>
    /**
     * One of the CloudXAdViewSize values, e.g. 320 by 50 for standard.
     */
    val adViewSize: CloudXAdViewSize
    val listener: CloudXAdViewAdapterListener
    val logger: CloudXLogger
    val sdkVersion: String
    val sdkVersionCode: Int
}

/** Callbacks from an ad view adapter; extraInfo is optional, and expand/collapse have empty defaults. */
interface CloudXAdViewAdapterListener : CloudXAdapterErrorListener {
    fun onAdLoaded(view: View, extraInfo: Bundle? = null)
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    /**
     * These do nothing by default, so an adapter without expandable creatives need not implement
     * them.
     */
    fun onAdExpanded(extraInfo: Bundle? = null) {}
    fun onAdCollapsed(extraInfo: Bundle? = null) {}
}
