/*
 * Builds the parameter objects handed to mediators, with one creator per lifecycle step (init,
 * privacy, load, show) and one per ad format. Each creator forwards its arguments into a concrete
 * params class and returns it typed as the matching CloudX mediator params type, so callers see
 * only that type. Init and privacy params get a logger from CXLogger.forComponent, while the
 * per-format params get one from CXLogger.forAdUnit with the ad unit id. Load and show params
 * carry no logger. The object holds no state, so the creators can be called in any order.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.mediator.CloudXAdViewMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXAdViewMediatorParams
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorParams
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorParams
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorInitParams
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyParams
import io.cloudx.sdk.mediator.CloudXMediatorPrivacySettings
import io.cloudx.sdk.mediator.CloudXMediatorShowParams
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorParams
import io.cloudx.sdk.mediator.CloudXRewardedMediatorParams

/**
 * Centralized factory for creating mediator params, each with a CXLogger tagged by component or ad unit.
 */
internal object MediatorParamsFactory {

    /**
     * No ad unit id is taken here, so the logger is tagged by the component name only.
     */
    fun createInitParams(
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        listener: CloudXMediatorInitListener,
        component: String,
    ): CloudXMediatorInitParams = InitParams(
        context = context,
        serverExtras = serverExtras,
        testMode = testMode,
        listener = listener,
        logger = CXLogger.forComponent(component),
    )

    /**
     * As with init params, the logger is keyed by component only, and the privacy settings are
     * passed through unchanged.
     */
    fun createPrivacyParams(
        context: Context,
        settings: CloudXMediatorPrivacySettings,
        component: String,
    ): CloudXMediatorPrivacyParams = PrivacyParams(
        context = context,
        settings = settings,
        logger = CXLogger.forComponent(component),
    )

    /**
     * The floor defaults to null, so a call with no argument gives load params with no floor.
     * Unlike the native and ad view variants, these load params take no placement or custom data.
     */
    fun createLoadParams(
        floor: CloudXMediatorFloor? = null,
    ): CloudXMediatorLoadParams = LoadParams(
        floor = floor,
    )

    /**
     * Placement and custom data may be null and are forwarded as given, and no logger is attached.
     */
    fun createShowParams(
        activity: Activity,
        placement: String?,
        customData: String?,
    ): CloudXMediatorShowParams = ShowParams(
        activity = activity,
        placement = placement,
        customData = customData,
    )

    /**
     * The logger comes from forAdUnit with both the component and adUnitId, the same pattern the
     * rewarded, app open, native and ad view creators follow.
     */
    fun createInterstitialParams(
        context: Context,
        adUnitId: String,
        serverExtras: Bundle,
        component: String,
    ): CloudXInterstitialMediatorParams = InterstitialParams(
        context = context,
        adUnitId = adUnitId,
        serverExtras = serverExtras,
        logger = CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * This has the same shape as createInterstitialParams, and only the returned params type
     * differs.
     */
    fun createRewardedParams(
        context: Context,
        adUnitId: String,
        serverExtras: Bundle,
        component: String,
    ): CloudXRewardedMediatorParams = RewardedParams(
        context = context,
        adUnitId = adUnitId,
        serverExtras = serverExtras,
        logger = CXLogger.forAdUnit(component, adUnitId),
    )

    fun createAppOpenParams(
        context: Context,
        adUnitId: String,
        serverExtras: Bundle,
        component: String,
    ): CloudXAppOpenMediatorParams = AppOpenParams(
        context = context,
        adUnitId = adUnitId,
        serverExtras = serverExtras,
        logger = CXLogger.forAdUnit(component, adUnitId),
    )

    fun createNativeParams(
        context: Context,
        adUnitId: String,
        serverExtras: Bundle,
        component: String,
    ): CloudXNativeAdMediatorParams = NativeParams(
        context = context,
        adUnitId = adUnitId,
        serverExtras = serverExtras,
        logger = CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * This is the only per-format creator that also takes an adViewSize, which is forwarded
     * unchanged.
     */
    fun createAdViewParams(
        context: Context,
        adUnitId: String,
        adViewSize: CloudXAdViewSize,
        serverExtras: Bundle,
        component: String,
    ): CloudXAdViewMediatorParams = AdViewParams(
        context = context,
        adUnitId = adUnitId,
        adViewSize = adViewSize,
        serverExtras = serverExtras,
        logger = CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * Unlike createLoadParams, the floor has no default and must be passed explicitly, even when
     * it is null. Placement and customData travel with the load params here, not with the show
     * params.
     */
    fun createNativeLoadParams(
        floor: CloudXMediatorFloor?,
        placement: String?,
        customData: String?,
    ): CloudXNativeAdMediatorLoadParams = NativeLoadParams(
        floor = floor,
        placement = placement,
        customData = customData,
    )

    /**
     * This mirrors createNativeLoadParams field for field but returns the ad view load params
     * type.
     */
    fun createAdViewLoadParams(
        floor: CloudXMediatorFloor?,
        placement: String?,
        customData: String?,
    ): CloudXAdViewMediatorLoadParams = AdViewLoadParams(
        floor = floor,
        placement = placement,
        customData = customData,
    )
}
