package io.cloudx.sdk.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger

/** What every mediator call gets from the SDK: context, the config's extras, a logger, versions. */
interface CloudXMediatorParams {
    val context: Context
    /**
     * Extras from the server config arrive as a platform Bundle, while the app's local extras are
     * a plain map.
     */
    val serverExtras: Bundle
    val localExtras: Map<String, Any>
    val logger: CloudXLogger
    val sdkVersion: String
    val sdkVersionCode: Int
}

/** Params for creating an interstitial mediator for [adUnitId]. */
interface CloudXInterstitialMediatorParams : CloudXMediatorParams {
    /**
     * Each format redeclares adUnitId instead of sharing it in the base interface, so init and
     * privacy params never carry an ad unit.
     */
    val adUnitId: String
}

/** Params for creating a rewarded mediator for [adUnitId]. */
interface CloudXRewardedMediatorParams : CloudXMediatorParams {
    val adUnitId: String
}

/** Params for creating an app-open mediator for [adUnitId]. */
interface CloudXAppOpenMediatorParams : CloudXMediatorParams {
    val adUnitId: String
}

/** Params for creating a native ad mediator for [adUnitId]. */
interface CloudXNativeAdMediatorParams : CloudXMediatorParams {
    val adUnitId: String
}

/** Params for creating a banner/MREC mediator for [adUnitId] at [adViewSize]. */
interface CloudXAdViewMediatorParams : CloudXMediatorParams {
    val adUnitId: String
    val adViewSize: io.cloudx.sdk.adapter.CloudXAdViewSize
}

/** What a mediator's load gets: the price its ad must beat, when there is one. */
interface CloudXMediatorLoadParams {
    /**
     * Null means there is no floor, so the mediated ad has no price to beat.
     */
    val floor: CloudXMediatorFloor?
}

/** Load params for a native ad, with the placement and custom data of the request. */
interface CloudXNativeAdMediatorLoadParams : CloudXMediatorLoadParams {
    val placement: String?
    val customData: String?
}

/** Load params for a banner/MREC, with the placement and custom data of the request. */
interface CloudXAdViewMediatorLoadParams : CloudXMediatorLoadParams {
    /**
     * Both are nullable because a load may come without a placement or custom data.
     */
    val placement: String?
    val customData: String?
}

/** What a mediator's show gets: the activity, and the placement and custom data of the show. */
interface CloudXMediatorShowParams {
    /**
     * Show gets an Activity, not only the params' Context, so the mediator can present from it.
     */
    val activity: android.app.Activity
    val placement: String?
    val customData: String?
}

/** A price floor for a mediated load, in US dollars per impression. */
data class CloudXMediatorFloor(val revenuePerImpressionUsd: Double)
