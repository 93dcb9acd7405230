/*
 * Implements the public app-open ad contract by passing every call to one FullscreenAdManager
 * built for the APP_OPEN format. The manager is given a mapper that turns app-open wrapper events
 * into generic fullscreen events, so the shared code handles loading, showing, readiness and
 * teardown. The constructor arguments go straight to the manager. Each listener property stores
 * its own value and also pushes that value into the manager whenever it is set.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import io.cloudx.sdk.CloudXAdExpirationListener
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * Manager for full-screen app-open ads. Delegates load, show, and state management to [FullscreenAdManager].
 */
internal class AppOpenManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<AppOpenWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    maxConcurrentLoads: Int = 0,
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
    liveSettings: (() -> AdUnitLiveSettings)? = null,
    sdkAdLoaderFactory: (() -> AdLoader<AppOpenWrapper>)? = null,
    publisherExtrasProvider: () -> Map<String, Any?> = { emptyMap() },
) : CloudXAppOpenAd {

    // Created once per instance and holds all ad state. The event mapper returns null for any
    // wrapper event outside the six listed cases. mapEventToError yields a CloudXError only for
    // Error events and null for every other event.
    val fullscreenAdManager = FullscreenAdManager<AppOpenWrapper, AppOpenWrapperEvent>(
        tag = "AppOpenManager",
        adUnitId = adUnitId,
        adFormat = CloudXAdFormat.APP_OPEN,
        adLoader = adLoader,
        mapEventToFullscreenAdEvent = { event ->
            when (event) {
                is AppOpenWrapperEvent.Show -> FullscreenAdEvent.Show(event.ad)
                is AppOpenWrapperEvent.Click -> FullscreenAdEvent.Click(event.ad)
                is AppOpenWrapperEvent.Hide -> FullscreenAdEvent.Hide(event.ad)
                is AppOpenWrapperEvent.Impression -> FullscreenAdEvent.Impression(event.ad)
                is AppOpenWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(event.ad)
                is AppOpenWrapperEvent.Error -> FullscreenAdEvent.Error(event.ad, event.error)
                else -> null
            }
        },
        mapEventToError = { (it as? AppOpenWrapperEvent.Error)?.error },
        showConfirmationTimeoutMs = showConfirmationTimeoutMs,
        cacheEnabledProvider = cacheEnabledProvider,
        fillSourceNotifier = fillSourceNotifier,
        maxConcurrentLoads = maxConcurrentLoads,
        preloadConfig = preloadConfig,
        liveSettings = liveSettings,
        sdkAdLoaderFactory = sdkAdLoaderFactory,
        publisherExtrasProvider = publisherExtrasProvider,
    )

    // Delegates to the shared manager. This class keeps no load state of its own.
    override fun load() = fullscreenAdManager.load()

    // placement and customData may be null and are passed on exactly as given.
    override fun show(activity: Activity, placement: String?, customData: String?) =
        fullscreenAdManager.show(activity, placement, customData)

    override fun setExtraParameter(key: String, value: Any?) =
        fullscreenAdManager.setExtraParameter(key, value)

    // The getter returns only this backing field and never reads back from the manager. Setting
    // null also passes null on.
    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            // The value is stored before it is forwarded, so the getter already shows it while
            // setRevenueListener runs.
            field = value
            fullscreenAdManager.setRevenueListener(value)
        }

    // Follows the same pattern as revenueListener: the value is kept locally and mirrored into the
    // manager through setListener.
    override var listener: CloudXAppOpenListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setListener(value)
        }

    // Is mirrored into the manager through setExpirationListener. The getter reads only this
    // field.
    override var expirationListener: CloudXAdExpirationListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setExpirationListener(value)
        }

    // Is computed on every read and not cached here, so it follows the manager's current state.
    override val isAdReady: Boolean get() = fullscreenAdManager.isAdReady

    // Only the manager is torn down. The listener fields here keep their values after destroy.
    override fun destroy() = fullscreenAdManager.destroy()
}
