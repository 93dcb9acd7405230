/*
 * Wraps a Meta native ad (a NativeAd or a NativeBannerAd) as a CloudXNativeAd, reading text, icon,
 * aspect ratio and expiry from the Meta object each time a property is read. Rendering code reads
 * those properties to fill its layout, then calls prepareForInteraction with its container and
 * clickable views so Meta can track them. That call checks the isCurrentAd callback, finds an icon
 * ImageView and registers the views in the form each Meta subtype needs. When a required view is
 * missing or registration throws, it logs and returns false instead of throwing.
 */
package io.cloudx.adapter.meta

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeBannerAd
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView

/**
 * isCurrentAd defaults to always true, so the staleness check in prepareForInteraction only
 * rejects anything when the owner supplies its own callback.
 */
internal class MetaCloudXNativeAd(
    private val metaNativeAdBase: NativeAdBase,
    private val metaMediaView: MediaView?,
    private val metaAdOptionsView: AdOptionsView,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean = { true }
) : CloudXNativeAd {

    // Icon is resolved from preloadedIconViewDrawable in the getter
    private var mainImageValue: CloudXNativeAdImage? = null
    private var starRatingValue: Double? = null

    /**
     * Returns the icon [ImageView] from the [CloudXNativeAdView] icon slot when the
     * container is one, otherwise the first [ImageView] found in `clickableViews`.
     */
    private fun resolveIconImageView(
        container: ViewGroup,
        clickableViews: List<View>,
    ): ImageView? {
        val nativeAdView = container as? CloudXNativeAdView
        if (nativeAdView != null) {
            val viewIcon = nativeAdView.iconView
            if (viewIcon != null) return viewIcon
        }
        // The first ImageView in list order wins; an empty list or one with no ImageView yields
        // null.
        val clickableImageIcon = clickableViews.filterIsInstance<ImageView>().firstOrNull()
        return clickableImageIcon
    }

    override val advertiser: String?
        get() = metaNativeAdBase.advertiserName

    override val body: String?
        get() = metaNativeAdBase.adBodyText

    override val callToAction: String?
        get() = metaNativeAdBase.adCallToAction

    override val icon: CloudXNativeAdImage?
        get() {
            // Uses the preloaded icon drawable, if Meta provided one
            val iconDrawable = metaNativeAdBase.preloadedIconViewDrawable
            return iconDrawable?.let { CloudXNativeAdImage(it) }
        }

    override val mainImage: CloudXNativeAdImage?
        get() = mainImageValue

    override val mediaContentAspectRatio: Float
        get() {
            val ratio = metaNativeAdBase.aspectRatio
            // NaN, infinite, zero and negative ratios all collapse to 0f, while a ratio such as
            // 1.78 passes through unchanged.
            return if (ratio.isFinite() && ratio > 0) ratio else 0f
        }

    override val mediaView: View?
        get() = metaMediaView

    override val optionsView: View
        get() = metaAdOptionsView

    override val starRating: Double?
        get() = starRatingValue

    override val title: String?
        get() = metaNativeAdBase.adHeadline

    override val videoDuration: Double
        get() = metaMediaView?.videoDuration?.let { if (it > 0) it / 1000.0 else 0.0 } ?: 0.0

    override val isExpired: Boolean
        get() = metaNativeAdBase.isAdInvalidated

    override val isVideoContent: Boolean
        get() = metaMediaView?.isVideoContent ?: false

    override fun prepareForInteraction(
        clickableViews: List<View>,
        container: ViewGroup
    ): Boolean {
        // Rejects the call before any view is touched, so a replaced ad is never bound to the
        // container.
        if (!isCurrentAd()) {
            logger.e("prepareForInteraction failed: Meta native ad is no longer current")
            return false
        }
        return try {
            // Resolve the icon ImageView: the CloudXNativeAdView slot first, then any
            // ImageView in clickableViews.
            val iconView: ImageView? = resolveIconImageView(container, clickableViews)

            when (val metaAd = metaNativeAdBase) {
                is NativeBannerAd -> {
                    // A banner ad has no body media view, so the icon ImageView is the only media
                    // target it can register with.
                    if (iconView == null) {
                        logger.e(
                            "NativeBannerAd requires an icon ImageView; got " +
                                "container ${container::class.java.name}. Refusing to " +
                                "register against an unattached MediaView (tracking " +
                                "would silently no-op)."
                        )
                        return false
                    }
                    // Clears any earlier registration of this ad before binding it to the new
                    // container.
                    metaAd.unregisterView()
                    metaAd.registerViewForInteraction(container, iconView, clickableViews)
                }
                is NativeAd -> {
                    val mediaView = metaMediaView
                    // A NativeAd registers against the body media view, so without one the call
                    // fails here instead of registering.
                    if (mediaView == null) {
                        logger.e(
                            "NativeAd requires a body MediaView; metaMediaView was " +
                                "null. Refusing to register against an unattached " +
                                "MediaView."
                        )
                        return false
                    }
                    // Same unregister-then-register order as the banner branch; iconView may be
                    // null here, unlike in that branch.
                    metaAd.unregisterView()
                    metaAd.registerViewForInteraction(
                        container,
                        mediaView,
                        iconView,
                        clickableViews,
                    )
                }
                else -> {
                    logger.e("Unknown NativeAdBase subtype: ${metaAd::class.java.name}")
                    return false
                }
            }
            true
        } catch (e: Exception) {
            logger.e("prepareForInteraction failed", e)
            false
        }
    }
}
