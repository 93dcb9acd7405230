/*
 * Wraps one Mintegral bid campaign as a CloudX native ad. Text, rating and video fields are read
 * live from the campaign, and the main image comes from its URL. The icon comes from a drawable
 * that clearIcon can drop, and the media and AdChoices views are passed through unchanged.
 * prepareForInteraction registers views with the handler only while isCurrentAd holds. It first
 * undoes any earlier registration and then remembers the new one so unregister can reverse it.
 * Failures from the handler and media view are logged instead of thrown.
 */
package io.cloudx.adapter.mintegral

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup

import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.widget.MBAdChoice

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage

/**
 * Holds the Mintegral native ad data and manages view registration; stops the provided
 * [MintegralMediaViewLayoutNudger] when the views are destroyed.
 */
internal class MintegralCloudXNativeAd(
    private val handler: MBBidNativeHandler,
    private val campaign: Campaign,
    private val mbMediaView: MBMediaView,
    private val mbAdChoice: MBAdChoice,
    @Volatile private var iconDrawable: Drawable?,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean = { true },
    private val layoutNudger: MintegralMediaViewLayoutNudger? = null,
) : CloudXNativeAd {

    override var advertiser: String? = null
        private set

    override var isExpired: Boolean = false
        private set

    // A non-null container marks an active registration, and unregister returns at once without
    // one.
    private var registeredContainer: ViewGroup? = null
    private var registeredClickableViews: List<View> = emptyList()

    fun clearIcon() {
        iconDrawable = null
    }

    fun destroyViews() {
        // The nudger is stopped before the media view is destroyed, and a destroy failure is only
        // logged.
        layoutNudger?.stop()
        try {
            mbMediaView.destory()
        } catch (e: Exception) {
            logger.w("MBMediaView destroy failed: ${e.message}")
        }
    }

    override val title: String?
        get() = campaign.appName

    override val body: String?
        get() = campaign.appDesc

    override val callToAction: String?
        get() = campaign.adCall

    override val mainImage: CloudXNativeAdImage?
        get() {
            // A null or blank URL yields no image instead of parsing an empty Uri.
            val url = campaign.imageUrl?.takeIf { it.isNotBlank() } ?: return null
            return CloudXNativeAdImage(uri = Uri.parse(url))
        }

    override val icon: CloudXNativeAdImage?
        get() {
            val drawable = iconDrawable ?: return null
            return CloudXNativeAdImage(drawable = drawable)
        }

    // A rating of 0 or below is reported as no rating.
    override val starRating: Double?
        get() = campaign.rating.takeIf { it > 0 }

    override val mediaContentAspectRatio: Float
        get() {
            val ratio = mbMediaView.mediaContentAspectRatio
            // NaN, infinite, zero or negative ratios all become 0f; for example, a NaN ratio
            // yields 0f.
            return if (ratio.isFinite() && ratio > 0) ratio else 0f
        }

    override val mediaView: View
        get() = mbMediaView

    override val optionsView: View
        get() = mbAdChoice

    override val isVideoContent: Boolean
        get() = campaign.videoLength > 0

    override val videoDuration: Double
        get() = campaign.videoLength.takeIf { it > 0 }?.toDouble() ?: 0.0

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        if (!isCurrentAd()) {
            logger.e("prepareForInteraction failed: Mintegral native ad is no longer current")
            return false
        }
        return try {
            // The earlier registration is removed first, so a second call with another container
            // never leaves the old views bound.
            unregister()
            handler.registerView(container, clickableViews, campaign)
            // These are stored only after registerView succeeds; if it throws, the state stays
            // cleared from unregister.
            registeredContainer = container
            registeredClickableViews = clickableViews
            true
        } catch (e: Exception) {
            logger.e("prepareForInteraction failed", e)
            false
        }
    }

    fun unregister() {
        val container = registeredContainer ?: return
        try {
            handler.unregisterView(container, registeredClickableViews, campaign)
        } catch (e: Exception) {
            logger.w("unregisterView failed: ${e.message}")
        }
        // The fields are cleared even when unregisterView throws, so a failed unregister is not
        // retried.
        registeredContainer = null
        registeredClickableViews = emptyList()
    }
}
