/*
 * Loads and shows one configured ad unit through the SDK ad classes, choosing the fullscreen,
 * banner/MREC view or native path by the unit's config subtype. Three listener objects translate
 * SDK callbacks into calls on the shared controller. The controller also decides whether load and
 * show requests go ahead. The driver holds at most one fullscreen ad, one attached ad view, and
 * one native loader with its last loaded ad. destroy releases all of them and resets the
 * controller. Call load before show, since show does nothing until a fullscreen ad exists.
 */
package io.cloudx.sdk.internal.debugger

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.banner.CXAdView
import io.cloudx.sdk.internal.ads.fullscreen.appopen.CXAppOpenAd
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.CXInterstitialAd
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.CXRewardedAd
import io.cloudx.sdk.internal.ads.nativead.CXNativeAdLoader
import io.cloudx.sdk.internal.config.Config

/**
 * Drives one Debugger ad unit against the real SDK: loads and shows it by format,
 * owns and attaches the [CloudXAdView] for view formats, and funnels every
 * callback into the unit's [DebuggerTestAdController].
 */
internal class DebuggerTestAdDriver(
    private val context: Context,
    val adUnit: Config.AdUnit,
    private val adViewContainer: ViewGroup,
    val controller: DebuggerTestAdController,
    private val adViewFactory: (Context, String, AdType.AdView) -> CloudXAdView = { ctx, adUnitId, type -> CXAdView(ctx, adUnitId, type) },
) {
    // Created by fullscreen() on the first load, reused by later loads and cleared only by
    // destroy.
    private var fullscreenAd: CloudXFullscreenAd<*>? = null
    // The view currently added to adViewContainer; each banner/MREC load replaces it with a new
    // one.
    private var adView: CloudXAdView? = null
    private var nativeLoader: CloudXNativeAdLoader? = null
    // Last native ad reported as loaded; it is passed to the loader's destroy before the next
    // request.
    private var nativeAd: CloudXAd? = null

    // True only for interstitial, app-open and rewarded units, the only formats that show() can
    // display.
    val isShowable: Boolean
        get() = when (adUnit) {
            is Config.AdUnit.Interstitial, is Config.AdUnit.AppOpen, is Config.AdUnit.Rewarded -> true
            is Config.AdUnit.AdView, is Config.AdUnit.Native -> false
        }

    // False only for native units; every other format counts as renderable.
    val isRenderable: Boolean
        get() = adUnit !is Config.AdUnit.Native

    // One object implements all three fullscreen listener interfaces, so every fullscreen ad type
    // shares it. It passes true to onLoaded to mark a fullscreen load, while the view and native
    // listeners pass false.
    private val fullscreenListener = object :
        CloudXInterstitialListener, CloudXRewardedListener, CloudXAppOpenListener {

        override fun onAdLoaded(cloudXAd: CloudXAd) {
            controller.onLoaded(cloudXAd, true)
        }

        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) {
            controller.onLoadFailed(cloudXError)
        }

        override fun onAdDisplayed(cloudXAd: CloudXAd) {
            controller.onDisplayed()
        }

        override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) {
            controller.onDisplayFailed(cloudXError)
        }

        override fun onAdHidden(cloudXAd: CloudXAd) {
            controller.onHidden()
        }

        override fun onAdClicked(cloudXAd: CloudXAd) {
            controller.onClicked()
        }

        override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) {
            controller.onRewarded(reward)
        }
    }

    // Handles banner and MREC callbacks: load, click and expand/collapse, with no displayed or
    // hidden events.
    private val adViewListener = object : CloudXAdViewListener {
        override fun onAdLoaded(cloudXAd: CloudXAd) {
            controller.onLoaded(cloudXAd, false)
        }

        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) {
            controller.onLoadFailed(cloudXError)
        }

        override fun onAdClicked(cloudXAd: CloudXAd) {
            controller.onClicked()
        }

        override fun onAdExpanded(cloudXAd: CloudXAd) {
            controller.onExpanded()
        }

        override fun onAdCollapsed(cloudXAd: CloudXAd) {
            controller.onCollapsed()
        }
    }

    private val nativeListener = object : CloudXNativeAdListener {
        // The native view argument is ignored; only the ad is kept and reported.
        override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) {
            // Keep the loaded ad so the next load or destroy can release it.
            nativeAd = ad
            controller.onLoaded(ad, false)
        }

        override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) {
            controller.onLoadFailed(error)
        }

        override fun onNativeAdClicked(ad: CloudXAd) {
            controller.onClicked()
        }

        override fun onNativeAdClosed(ad: CloudXAd) {
            controller.onHidden()
        }

        override fun onNativeAdExpired(ad: CloudXAd) {
            controller.onExpired()
        }
    }

    // If the controller returns false the load is refused, and nothing is created or requested;
    // fullscreen formats reuse one ad object across loads.
    fun load() {
        if (!controller.onLoadRequested()) return
        when (val unit = adUnit) {
            is Config.AdUnit.Interstitial,
            is Config.AdUnit.AppOpen,
            is Config.AdUnit.Rewarded,
            -> fullscreen().load()

            is Config.AdUnit.AdView -> loadAdView(unit)
            is Config.AdUnit.Native -> loadNative()
        }
    }

    // Does nothing before the first fullscreen load, for view and native units, or when the
    // controller rejects the show request.
    fun show(activity: Activity) {
        val ad = fullscreenAd ?: return
        if (!controller.onShowRequested()) return
        ad.show(activity)
    }

    // Each field is null-checked and then cleared, so repeated calls are harmless; the controller
    // is reset only after every SDK object is released.
    fun destroy() {
        fullscreenAd?.destroy()
        fullscreenAd = null
        destroyAdView()
        nativeLoader?.destroy()
        nativeLoader = null
        nativeAd = null
        controller.reset()
    }

    // Returns the cached ad if there is one. Otherwise it builds the ad class for the unit
    // subtype, attaches the shared fullscreen listener and caches the ad. Throws
    // IllegalStateException for non-fullscreen units, which load() never routes here.
    private fun fullscreen(): CloudXFullscreenAd<*> {
        fullscreenAd?.let { return it }
        return when (val unit = adUnit) {
            is Config.AdUnit.Interstitial -> CXInterstitialAd(unit.id).apply { listener = fullscreenListener }
            is Config.AdUnit.AppOpen -> CXAppOpenAd(unit.id).apply { listener = fullscreenListener }
            is Config.AdUnit.Rewarded -> CXRewardedAd(unit.id).apply { listener = fullscreenListener }
            else -> error("Not a fullscreen ad unit: ${adUnit.id}")
        }.also { fullscreenAd = it }
    }

    // Every load tears down the previous view and builds a fresh one instead of reloading the old
    // view.
    private fun loadAdView(unit: Config.AdUnit.AdView) {
        destroyAdView()
        // Any AdView subtype other than MREC gets the Banner type and size.
        val adType = if (unit is Config.AdUnit.AdView.MREC) {
            AdType.AdView.MREC
        } else {
            AdType.AdView.Banner
        }
        val view = adViewFactory(context, unit.id, adType).also {
            it.setListener(adViewListener)
        }
        adView = view

        // The ad size is scaled by display density to get pixels; for example, a width of 320 at
        // density 2.0 becomes 640 px, and toInt drops any fraction.
        val density = context.resources.displayMetrics.density
        adViewContainer.addView(
            view,
            FrameLayout.LayoutParams((adType.size.w * density).toInt(), (adType.size.h * density).toInt()).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                // A 16 dp gap above and below the view, for example 32 px at density 2.0.
                val gapPx = (16 * density).toInt()
                setMargins(0, gapPx, 0, gapPx)
            },
        )

        // The view is attached to the container before loading. loadOnce stops auto-refresh unless
        // the config already disables it, so each driver load makes a single request.
        view.loadOnce(unit.autoRefreshDisabled)
    }

    private fun loadNative() {
        // The loader is created on the first native load and reused for every later one.
        val loader = nativeLoader ?: CXNativeAdLoader(adUnit.id).also {
            it.nativeAdListener = nativeListener
            nativeLoader = it
        }
        // Release the previously loaded ad before requesting a new one.
        nativeAd?.let(loader::destroy)
        nativeAd = null
        loader.loadAd()
    }

    // The SDK view is destroyed before it is removed from the container.
    private fun destroyAdView() {
        adView?.let {
            it.destroy()
            adViewContainer.removeView(it)
        }
        adView = null
    }
}
