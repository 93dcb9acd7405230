/*
 * Exposes a rewarded ad by handing every public call to a FullscreenAdManager set up for the
 * REWARDED format with this class's loader, timeout, caching, preload and extras settings. Each
 * listener assignment is stored here and also pushed into that manager, so the getter and the
 * manager hold the same listener. Wrapper events pass through mapEvent, which turns them into
 * generic fullscreen events, drops load events and delivers rewards straight to the stored
 * listener.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity

import io.cloudx.sdk.CloudXAdExpirationListener
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * [CloudXRewardedAd] implementation.
 */
internal class RewardedManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<RewardedWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    maxConcurrentLoads: Int = 0,
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
    liveSettings: (() -> AdUnitLiveSettings)? = null,
    sdkAdLoaderFactory: (() -> AdLoader<RewardedWrapper>)? = null,
    publisherExtrasProvider: () -> Map<String, Any?> = { emptyMap() }
) : CloudXRewardedAd {

    // The mapping lambdas run later, when wrapper events arrive; the error mapper yields null for
    // every event except Error.
    val fullscreenAdManager = FullscreenAdManager<RewardedWrapper, RewardedWrapperEvent>(
        tag = "RewardedManager",
        adUnitId = adUnitId,
        adFormat = CloudXAdFormat.REWARDED,
        adLoader = adLoader,
        mapEventToFullscreenAdEvent = { mapEvent(it) },
        mapEventToError = { (it as? RewardedWrapperEvent.Error)?.error },
        showConfirmationTimeoutMs = showConfirmationTimeoutMs,
        cacheEnabledProvider = cacheEnabledProvider,
        fillSourceNotifier = fillSourceNotifier,
        maxConcurrentLoads = maxConcurrentLoads,
        preloadConfig = preloadConfig,
        liveSettings = liveSettings,
        sdkAdLoaderFactory = sdkAdLoaderFactory,
        publisherExtrasProvider = publisherExtrasProvider
    )

    // mapEvent reads this stored value when a reward arrives, so rewards go to whichever listener
    // is assigned at that moment.
    override var listener: CloudXRewardedListener? = null
        set(value) {
            field = value
            // Runs after the field is set so both copies match; a null assignment is forwarded as
            // well.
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

    override fun setExtraParameter(key: String, value: Any?) {
        fullscreenAdManager.setExtraParameter(key, value)
    }

    override fun load() {
        fullscreenAdManager.load()
    }

    // placement and customData are passed through unchanged, including null.
    override fun show(activity: Activity, placement: String?, customData: String?) {
        fullscreenAdManager.show(activity, placement, customData)
    }

    // Read from the manager on every access rather than kept here.
    override val isAdReady: Boolean get() = fullscreenAdManager.isAdReady

    override fun destroy() {
        fullscreenAdManager.destroy()
    }

    // Returns null for Load and Reward, so no fullscreen event is produced for them; the when has
    // no else branch, so any new RewardedWrapperEvent subtype needs a case here to compile.
    internal fun mapEvent(event: RewardedWrapperEvent): FullscreenAdEvent? {
        return when (event) {
            is RewardedWrapperEvent.Show -> FullscreenAdEvent.Show(event.ad)
            is RewardedWrapperEvent.Click -> FullscreenAdEvent.Click(event.ad)
            is RewardedWrapperEvent.Hide -> FullscreenAdEvent.Hide(event.ad)
            is RewardedWrapperEvent.Impression -> FullscreenAdEvent.Impression(event.ad)
            is RewardedWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(event.ad)
            is RewardedWrapperEvent.Error -> FullscreenAdEvent.Error(event.ad, event.error)
            is RewardedWrapperEvent.Load -> null

            // Rewards go straight to the listener and are not forwarded as fullscreen events.
            is RewardedWrapperEvent.Reward -> {
                // With no listener set at that moment, this code delivers the reward nowhere.
                listener?.onUserRewarded(event.ad, event.reward)
                null
            }
        }
    }
}
