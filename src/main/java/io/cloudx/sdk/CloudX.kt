package io.cloudx.sdk

import android.content.Context
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.ads.banner.CXAdView
import io.cloudx.sdk.internal.ads.fullscreen.appopen.CXAppOpenAd
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.CXInterstitialAd
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.CXRewardedAd
import io.cloudx.sdk.internal.ads.nativead.CXNativeAdLoader
import io.cloudx.sdk.internal.arbiter.CXArbiterCoordinator
import io.cloudx.sdk.internal.debugger.MediationDebugger
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector

/**
 * The SDK's public entry point. Each member hands on to the internal part that does the work.
 */
object CloudX {

    /**
     * Starts the SDK for [configuration]'s app key; [listener] hears the outcome on the main
     * thread. A call while initialization runs waits for it, or retries a pending attempt at once.
     */
    @JvmStatic
    fun initialize(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
    ) = CXSdk.instance.initialize(context, configuration, listener)

    /** True once initialization has succeeded (and until a deinitialize). */
    @JvmStatic
    fun isInitialized(): Boolean = CXSdk.instance.initState.value is InitializationState.Initialized

    /** This SDK's version name. */
    @JvmStatic
    fun getVersion(): String = SDK_VERSION

    /** The lowest level that reaches logcat; [CloudXLogLevel.NONE] (the default) silences it. */
    @JvmStatic
    fun setMinLogLevel(level: CloudXLogLevel) {
        LogcatHandler.minLevel = level
    }

    /** The user's consent as the app collected it; null forgets it. */
    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean?) {
        ManualPrivacyState.hasUserConsent = hasUserConsent
        // Tracked on every call, including a null that forgets the value.
        TelemetryMetricsCollector.instance.track(TelemetryMetric.SetHasUserConsent)
    }

    /** The user's do-not-sell choice as the app collected it; null forgets it. */
    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean?) {
        ManualPrivacyState.isDoNotSell = doNotSell
        // Tracked on every call, including a null that forgets the value.
        TelemetryMetricsCollector.instance.track(TelemetryMetric.SetDoNotSell)
    }

    /** An interstitial ad for [adUnitId]; it loads once the SDK is initialized. */
    @JvmStatic
    fun createInterstitial(context: Context, adUnitId: String): CloudXInterstitialAd = CXInterstitialAd(adUnitId)

    /** A rewarded ad for [adUnitId]. */
    @JvmStatic
    fun createRewarded(context: Context, adUnitId: String): CloudXRewardedAd = CXRewardedAd(adUnitId)

    /** An app-open ad for [adUnitId]. */
    @JvmStatic
    fun createAppOpen(context: Context, adUnitId: String): CloudXAppOpenAd = CXAppOpenAd(adUnitId)

    /** A banner (320x50) view for [adUnitId]; it loads and auto-refreshes once the SDK is initialized. */
    @JvmStatic
    fun createBanner(context: Context, adUnitId: String): CloudXAdView = CXAdView(context, adUnitId, AdType.AdView.Banner)

    /** An MREC (300x250) view for [adUnitId]. */
    @JvmStatic
    fun createMREC(context: Context, adUnitId: String): CloudXAdView = CXAdView(context, adUnitId, AdType.AdView.MREC)

    /** A native ad loader for [adUnitId]. */
    @JvmStatic
    fun createNativeAdLoader(adUnitId: String): CloudXNativeAdLoader = CXNativeAdLoader(adUnitId)

    @JvmStatic
    fun setHashedUserId(hashedUserId: String) = SdkKeyValueState.setHashedUserId(hashedUserId)

    @JvmStatic
    fun setUserKeyValue(key: String, value: String) = SdkKeyValueState.setUserKeyValue(key, value)

    @JvmStatic
    fun setAppKeyValue(key: String, value: String) = SdkKeyValueState.setAppKeyValue(key, value)

    @JvmStatic
    fun clearAllKeyValues() = SdkKeyValueState.clear()

    /** Picks the winner among [configuration]'s bids; [listener] hears the one result. */
    @JvmStatic
    fun arbiter(configuration: CloudXArbiterConfiguration, listener: CloudXArbiterListener) =
        CXArbiterCoordinator().run(configuration, listener)

    /** Hands the revenue of an impression to the realized-price feed and the session's ILRD tracker; false without one. */
    @JvmStatic
    fun reportRevenueData(data: CloudXRevenueData): Boolean {
        // With instanceOrNull, no SDK instance means nothing is reported and the result is false.
        val sdkContext = CXSdk.instanceOrNull?.sdkContext
        // The feed gets the data even when there is no ILRD tracker.
        sdkContext?.realizedPriceFeed?.accept(data)
        // False when the SDK instance or the tracker is missing. Otherwise the result is the
        // tracker's own answer.
        return sdkContext?.ilrdTracker?.reportRevenueData(data) ?: false
    }

    /** Opens the mediation debugger screens; true when the screen was started. */
    @JvmStatic
    fun showMediationDebugger(context: Context): Boolean {
        // Returns true after this call returns normally. Nothing here reports a failure of show.
        MediationDebugger.show(context)
        return true
    }
}
