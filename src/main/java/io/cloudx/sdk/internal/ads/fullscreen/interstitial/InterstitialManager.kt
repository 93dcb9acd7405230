package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import io.cloudx.sdk.CloudXAdExpirationListener
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * [CloudXInterstitialAd] implementation: the interstitial events mapped onto the shared
 * [FullscreenAdManager], which does the load and the show.
 */
internal class InterstitialManager(
    adUnitId: String,
    adLoader: AdLoader<InterstitialWrapper>,
    fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    liveSettingsProvider: (() -> AdUnitLiveSettings)? = null,
    rebuildAdLoader: (() -> AdLoader<InterstitialWrapper>)? = null,
    publisherExtrasProvider: () -> Map<String, Any?> = { emptyMap() },
) : CloudXInterstitialAd {

    val fullscreenAdManager = FullscreenAdManager<InterstitialWrapper, InterstitialWrapperEvent>(
        tag = "InterstitialManager",
        adUnitId = adUnitId,
        adFormat = CloudXAdFormat.INTERSTITIAL,
        adLoader = adLoader,
        mapEventToFullscreenAdEvent = { event ->
            when (event) {
                is InterstitialWrapperEvent.Show -> FullscreenAdEvent.Show(event.ad)
                is InterstitialWrapperEvent.Click -> FullscreenAdEvent.Click(event.ad)
                is InterstitialWrapperEvent.Hide -> FullscreenAdEvent.Hide(event.ad)
                is InterstitialWrapperEvent.Impression -> FullscreenAdEvent.Impression(event.ad)
                is InterstitialWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(event.ad)
                is InterstitialWrapperEvent.Error -> FullscreenAdEvent.Error(event.ad, event.error)
                is InterstitialWrapperEvent.Load -> null
            }
        },
        mapEventToError = { (it as? InterstitialWrapperEvent.Error)?.error },
        fillSourceNotifier = fillSourceNotifier,
        liveSettings = liveSettingsProvider,
        sdkAdLoaderFactory = rebuildAdLoader,
        publisherExtrasProvider = publisherExtrasProvider,
    )

    override var listener: CloudXInterstitialListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setListener(value)
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setRevenueListener(value)
        }

    override var expirationListener: CloudXAdExpirationListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setExpirationListener(value)
        }

    override val isAdReady: Boolean get() = fullscreenAdManager.isAdReady

    override fun setExtraParameter(key: String, value: Any?) = fullscreenAdManager.setExtraParameter(key, value)

    override fun load() = fullscreenAdManager.load()

    override fun show(activity: Activity, placement: String?, customData: String?) =
        fullscreenAdManager.show(activity, placement, customData)

    override fun destroy() = fullscreenAdManager.destroy()
}
