package io.cloudx.sdk

import android.content.Context
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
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
        TelemetryMetricsCollector.instance.track(TelemetryMetric.SetHasUserConsent)
    }

    /** The user's do-not-sell choice as the app collected it; null forgets it. */
    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean?) {
        ManualPrivacyState.isDoNotSell = doNotSell
        TelemetryMetricsCollector.instance.track(TelemetryMetric.SetDoNotSell)
    }
}
