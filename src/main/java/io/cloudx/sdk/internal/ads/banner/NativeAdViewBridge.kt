/*
 * Lets a native ad adapter fill an AdView slot. load() builds native params carrying in-AdView
 * flags, creates the delegate through the factory and starts its load. A listener then translates
 * each native callback into a banner listener callback, running it on the main thread. When a
 * native ad loads, the bridge rejects unsupported video and picks a layout binder from the slot
 * size and extras. It then fills the view, registers its clickable children and reports the view
 * as loaded. nativeAdapter holds the delegate so that later attach and destroy calls reach it.
 */
package io.cloudx.sdk.internal.ads.banner

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.nativead.NativeAdmParser
import io.cloudx.sdk.internal.ads.nativead.NativeImageAssetBinder
import io.cloudx.sdk.internal.ads.nativead.NativeInAdViewBinders
import io.cloudx.sdk.toCloudXError

/**
 * Bridges a native creative into an AdView slot by constructing a
 * [CloudXNativeAdAdapter] from the injected factory and delegating banner
 * lifecycle calls to it.
 *
 * On `onNativeAdLoaded`:
 *  - video-native is rejected for 320x50 (`ADAPTER_INTERNAL_ERROR` "Video native creative not supported in 320x50 slot")
 *  - a [CloudXNativeAdView] is assembled from the selected [CloudXNativeAdViewBinder]:
 *    title, body, advertiser, CTA, icon, and media are populated from the loaded ad
 *  - `nativeAd.prepareForInteraction(...)` is called with all clickable children
 *  - `onAdLoaded` is fired with the assembled view
 */
internal class NativeAdViewBridge(
    private val adViewParams: CloudXAdViewAdapterParams,
    private val nativeFactory: CloudXNativeAdAdapterFactory,
) : CloudXAdViewAdapter() {

    /**
     * Null before load() and after destroy().
     */
    private var nativeAdapter: CloudXNativeAdAdapter? = null
    /**
     * Created lazily, only when a callback first arrives off the main thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    override fun load(params: CloudXAdapterLoadParams) {
        val bannerListener = adViewParams.listener
        val nativeParams = buildNativeParams(
            object : CloudXNativeAdAdapterListener {
                // The banner listener has no expiry callback, so expiry is reported as an ad
                // error.
                override fun onAdExpired(extraInfo: Bundle?) {
                    runOnMain {
                        bannerListener.onAdError(
                            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                                "Native ad expired",
                            ),
                            extraInfo,
                        )
                    }
                }

                override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                    runOnMain { bannerListener.onAdError(error, extraInfo) }
                }

                override fun onNativeAdLoaded(
                    nativeAd: CloudXNativeAd,
                    extraInfo: Bundle?,
                ) {
                    // Views are created and modified here, so this work runs on the main thread.
                    runOnMain {
                        // The stripped copy goes to the listener, but selectBinder below still
                        // receives the original extraInfo, because it needs the flag that was
                        // removed.
                        val forwardedExtraInfo = forwardExtraInfo(extraInfo)
                        // This check runs before any view is built, so a rejected creative
                        // allocates no CloudXNativeAdView.
                        if (adViewParams.adViewSize == CloudXAdViewSize.standard &&
                            isVideoNative(nativeAd)
                        ) {
                            adViewParams.logger.e(VIDEO_IN_STANDARD_SLOT_MESSAGE)
                            bannerListener.onAdError(
                                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                                    VIDEO_IN_STANDARD_SLOT_MESSAGE,
                                ),
                                forwardedExtraInfo,
                            )
                            return@runOnMain
                        }

                        val nativeAdView = CloudXNativeAdView(
                            adViewParams.context,
                            selectBinder(adViewParams.adViewSize, extraInfo),
                        )
                        populateAssets(nativeAdView, nativeAd)

                        // A false return ends the load with an error; onAdLoaded is only reached
                        // after registration succeeds.
                        val registered = nativeAd.prepareForInteraction(
                            clickableViews = buildClickableViews(nativeAdView),
                            container = nativeAdView,
                        )
                        if (!registered) {
                            adViewParams.logger.e("Native ad failed to register for interaction")
                            bannerListener.onAdError(
                                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                                    "Native ad failed to register for interaction",
                                ),
                            )
                            return@runOnMain
                        }

                        bannerListener.onAdLoaded(nativeAdView, forwardedExtraInfo)
                    }
                }

                // One native impression produces two banner callbacks, displayed first and then
                // impression.
                override fun onAdImpression(extraInfo: Bundle?) {
                    runOnMain {
                        bannerListener.onAdDisplayed(extraInfo)
                        bannerListener.onAdImpression(extraInfo)
                    }
                }

                override fun onAdClicked(extraInfo: Bundle?) {
                    runOnMain { bannerListener.onAdClicked(extraInfo) }
                }

                // A native close is reported to the banner listener as hidden.
                override fun onAdClosed(extraInfo: Bundle?) {
                    runOnMain { bannerListener.onAdHidden(extraInfo) }
                }
            },
        )

        // The delegate is stored so that onAttachedToAdViewContainer and destroy can forward to
        // it.
        val native = nativeFactory.create(nativeParams)
        native.load(params)
        nativeAdapter = native
    }

    override fun onAttachedToAdViewContainer() {
        nativeAdapter?.onAttachedToAdViewContainer()
    }

    override fun destroy() {
        nativeAdapter?.destroy()
        nativeAdapter = null
    }

    /**
     * Build the [CloudXNativeAdAdapterParams] passed to the delegating
     * [CloudXNativeAdAdapter].
     *
     * `is_native_banner` is set on the server extras when the creative is
     * rendered inside the 320x50 slot; the local extras carry the in-AdView
     * flag and the container's target size.
     */
    private fun buildNativeParams(
        listener: CloudXNativeAdAdapterListener,
    ): CloudXNativeAdAdapterParams {
        // Copying the bundle keeps adViewParams.serverExtras unchanged when the flag is added.
        val serverExtras = Bundle(adViewParams.serverExtras).apply {
            if (adViewParams.adViewSize == CloudXAdViewSize.standard) {
                putBoolean(KEY_IS_NATIVE_BANNER, true)
            }
        }
        // With Map plus, the right-hand entries win on duplicate keys, so these three values
        // replace any publisher-supplied ones. For an MREC slot, the width and height come from
        // that size's w and h.
        val localExtras = adViewParams.localExtras + mapOf(
            KEY_IS_NATIVE_IN_AD_VIEW to true,
            KEY_CONTAINER_TARGET_WIDTH to adViewParams.adViewSize.w,
            KEY_CONTAINER_TARGET_HEIGHT to adViewParams.adViewSize.h,
        )
        return AdapterParamsFactory.createNativeParams(
            context = adViewParams.context,
            adUnitId = adViewParams.adUnitId,
            adm = adViewParams.adm,
            serverExtras = serverExtras,
            localExtras = localExtras,
            listener = listener,
            component = "NativeInBannerBridge",
        )
    }

    /**
     * Either signal is enough: the loaded ad reporting video content, or a video asset found in
     * the adm markup.
     */
    private fun isVideoNative(cloudXNativeAd: CloudXNativeAd): Boolean =
        cloudXNativeAd.isVideoContent || NativeAdmParser.hasVideoAsset(adViewParams.adm)

    /**
     * Each text view is filled only if the binder created it. The CTA is hidden when its text is
     * null or blank (for example "  "), and the icon is hidden when binding fails.
     */
    internal fun populateAssets(
        view: CloudXNativeAdView,
        ad: CloudXNativeAd,
    ) {
        view.titleView?.setText(ad.title)
        view.bodyView?.setText(ad.body)
        view.advertiserView?.setText(ad.advertiser)

        val callToAction = ad.callToAction
        val callToActionView = view.callToActionView
        if (callToActionView is TextView) {
            callToActionView.text = callToAction
        }
        callToActionView?.visibility = if (callToAction.isNullOrBlank()) {
            View.GONE
        } else {
            View.VISIBLE
        }

        if (!NativeImageAssetBinder.bind(view.iconView, ad.icon)) {
            view.iconView?.visibility = View.GONE
        }

        val mediaView = ad.mediaView
        val mediaContainer = view.mediaContentViewGroup
        // The media view is moved from any old parent into the cleared container. Without media,
        // or without a container, the container is emptied and hidden.
        if (mediaView != null && mediaContainer != null) {
            mediaContainer.removeAllViews()
            (mediaView.parent as? ViewGroup)?.removeView(mediaView)
            mediaContainer.addView(mediaView)
        } else {
            mediaContainer?.removeAllViews()
            mediaContainer?.visibility = View.GONE
        }

        // The options view is placed into its container only if the layout provides one; otherwise
        // reparent returns without moving it.
        ad.optionsView?.let { optionsView ->
            reparent(optionsView, view.optionsContentViewGroup)
        }

        view.renderedNativeAd = ad
    }

    /**
     * A standard slot with the visible-media flag set to true uses compactVisibleMedia. A missing
     * or false flag uses compact. Every other size uses mrec.
     */
    internal fun selectBinder(
        size: CloudXAdViewSize,
        extraInfo: Bundle?,
    ): CloudXNativeAdViewBinder =
        when (size) {
            CloudXAdViewSize.standard -> {
                if (extraInfo?.getBoolean(KEY_REQUIRES_VISIBLE_MEDIA_VIEW, false) == true) {
                    NativeInAdViewBinders.compactVisibleMedia()
                } else {
                    NativeInAdViewBinders.compact()
                }
            }
            else -> NativeInAdViewBinders.mrec()
        }

    /** Strips the internal visible-media flag before the extras reach the banner listener. */
    internal fun forwardExtraInfo(extraInfo: Bundle?): Bundle? =
        when {
            // The same bundle, including null, is returned when the key is absent. Otherwise the
            // key is removed from a copy, so the caller's bundle keeps it.
            extraInfo?.containsKey(KEY_REQUIRES_VISIBLE_MEDIA_VIEW) != true -> extraInfo
            else -> Bundle(extraInfo).apply {
                remove(KEY_REQUIRES_VISIBLE_MEDIA_VIEW)
            }
        }

    /**
     * The target is emptied first so it holds only this child.
     */
    private fun reparent(child: View, target: ViewGroup?) {
        if (target == null) return
        (child.parent as? ViewGroup)?.removeView(child)
        target.removeAllViews()
        target.addView(child)
    }

    /**
     * listOfNotNull drops views the binder did not create. The advertiser and options views are
     * never registered as clickable.
     */
    internal fun buildClickableViews(view: CloudXNativeAdView): List<View> = listOfNotNull(
        view.titleView,
        view.bodyView,
        view.callToActionView,
        view.iconView,
        view.mediaContentViewGroup,
    )

    /**
     * Runs inline when already on the main thread, which keeps callback order; otherwise the block
     * is posted to the main looper.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    /**
     * The in-AdView flag and the container size travel in local extras; is_native_banner travels
     * in server extras. The visible-media key is read from the native adapter's extraInfo.
     */
    internal companion object {
        const val KEY_IS_NATIVE_IN_AD_VIEW: String = "cloudx_is_native_in_ad_view"
        const val KEY_CONTAINER_TARGET_WIDTH: String =
            "cloudx_container_target_width"
        const val KEY_CONTAINER_TARGET_HEIGHT: String =
            "cloudx_container_target_height"

        const val KEY_IS_NATIVE_BANNER: String = "is_native_banner"
        internal const val KEY_REQUIRES_VISIBLE_MEDIA_VIEW: String =
            "cloudx_requires_visible_media_view"

        private const val VIDEO_IN_STANDARD_SLOT_MESSAGE =
            "Video native creative not supported in 320x50 slot"
    }
}
