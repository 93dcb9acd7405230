/*
 * Builds the parameter objects handed to ad partner adapters for initialization, privacy, bid
 * extras, load and show, and for native, interstitial, ad view, app open and rewarded ad loads.
 * Each creator passes its arguments straight into the matching params implementation and adds a
 * logger. Creators that take an ad unit id scope the logger with CXLogger.forAdUnit, using the
 * component and that id. Init, bid extras and privacy scope it by component alone, and load and
 * show params get no logger at all. The object's only state is the shared no-op bid extras
 * listener, so the creators can be called in any order.
 */
package io.cloudx.sdk.internal.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams
import io.cloudx.sdk.internal.CXLogger

/**
 * Each creator returns a new params instance and keeps no reference to it.
 */
internal object AdapterParamsFactory {

    /**
     * component names the caller for logging, and the returned params log under both it and
     * adUnitId.
     */
    fun createNativeParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        listener: CloudXNativeAdAdapterListener,
        component: String
    ): CloudXNativeAdAdapterParams {
        return NativeParamsImpl(
            context = context,
            adUnitId = adUnitId,
            adm = adm,
            serverExtras = serverExtras,
            localExtras = localExtras,
            listener = listener,
            logger = CXLogger.forAdUnit(
                component = component,
                adUnitId = adUnitId
            )
        )
    }

    /**
     * Init has no ad unit, so the logger is scoped by component only, and testMode is forwarded
     * unchanged.
     */
    fun createInitParams(
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        listener: CloudXAdapterInitListener,
        component: String
    ): CloudXAdapterInitParams {
        return InitParamsImpl(
            context = context,
            serverExtras = serverExtras,
            testMode = testMode,
            listener = listener,
            logger = CXLogger.forComponent(component)
        )
    }

    /**
     * Interstitial params have the same fields as native ones, and their logger is also scoped to
     * component and adUnitId.
     */
    fun createInterstitialParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        listener: CloudXInterstitialAdapterListener,
        component: String
    ): CloudXInterstitialAdapterParams {
        return InterstitialParamsImpl(
            context = context,
            adUnitId = adUnitId,
            adm = adm,
            serverExtras = serverExtras,
            localExtras = localExtras,
            listener = listener,
            logger = CXLogger.forAdUnit(
                component = component,
                adUnitId = adUnitId
            )
        )
    }

    /**
     * Same as the other ad unit creators, plus adViewSize, which is forwarded to the adapter.
     */
    fun createAdViewParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener,
        component: String
    ): CloudXAdViewAdapterParams {
        return AdViewParamsImpl(
            context = context,
            adUnitId = adUnitId,
            adm = adm,
            serverExtras = serverExtras,
            localExtras = localExtras,
            adViewSize = adViewSize,
            listener = listener,
            logger = CXLogger.forAdUnit(
                component = component,
                adUnitId = adUnitId
            )
        )
    }

    /**
     * Listener whose three callbacks all do nothing. Passing it to createBidExtrasParams means the
     * adapter's extras, in Bundle or map form, and any provisioning error are dropped silently.
     */
    val noOpBidExtrasListener: CloudXAdapterBidExtrasListener = object : CloudXAdapterBidExtrasListener {
        override fun onExtrasProvided(extras: Bundle) = Unit
        override fun onExtrasProvided(extras: Map<String, String>) = Unit
        override fun onExtrasProvisionFailed(error: CloudXError) = Unit
    }

    /**
     * adFormat is forwarded so the adapter knows which format the extras are for, and the logger
     * is scoped by component rather than ad unit.
     */
    fun createBidExtrasParams(
        context: Context,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        serverExtras: Bundle,
        listener: CloudXAdapterBidExtrasListener,
        component: String
    ): CloudXAdapterBidExtrasParams {
        return BidExtrasParamsImpl(
            context = context,
            adUnitId = adUnitId,
            adFormat = adFormat,
            serverExtras = serverExtras,
            listener = listener,
            logger = CXLogger.forComponent(component)
        )
    }

    fun createAppOpenParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        listener: CloudXAppOpenAdapterListener,
        component: String
    ): CloudXAppOpenAdapterParams {
        return AppOpenParamsImpl(
            context = context,
            adUnitId = adUnitId,
            adm = adm,
            serverExtras = serverExtras,
            localExtras = localExtras,
            listener = listener,
            logger = CXLogger.forAdUnit(
                component = component,
                adUnitId = adUnitId
            )
        )
    }

    /**
     * tryStartNetworkRequest is stored as given. The default lambda returns true on every call, so
     * without a caller-supplied function every check passes.
     */
    fun createLoadParams(
        tryStartNetworkRequest: () -> Boolean = { true }
    ): CloudXAdapterLoadParams {
        return LoadParamsImpl(tryStartNetworkRequest)
    }

    /**
     * Show params carry only the Activity, with no logger or listener.
     */
    fun createShowParams(
        activity: Activity
    ): CloudXAdapterShowParams {
        return ShowParamsImpl(activity)
    }

    /**
     * settings is forwarded as privacySettings, and logging is by component only.
     */
    fun createPrivacyParams(
        context: Context,
        settings: CloudXAdapterPrivacySettings,
        component: String
    ): CloudXAdapterPrivacyParams {
        return PrivacyParamsImpl(
            context = context,
            privacySettings = settings,
            logger = CXLogger.forComponent(component)
        )
    }

    /**
     * Like the other ad unit creators, plus the reward value, which is handed to the adapter.
     */
    fun createRewardedParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        component: String
    ): CloudXRewardedAdapterParams {
        return RewardedParamsImpl(
            context = context,
            adUnitId = adUnitId,
            adm = adm,
            serverExtras = serverExtras,
            localExtras = localExtras,
            reward = reward,
            listener = listener,
            logger = CXLogger.forAdUnit(
                component = component,
                adUnitId = adUnitId
            )
        )
    }
}
