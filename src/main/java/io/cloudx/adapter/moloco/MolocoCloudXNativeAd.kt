/*
 * Wraps a Moloco `NativeAd` and its `Assets` as a CloudX native ad. Most properties are getters
 * that read the assets on each access. Aspect ratio, options view and expiry are fixed values.
 * `prepareForInteraction` routes clicks on the given views to Moloco and, if configured, reports
 * the impression, but only while `isCurrentAd` still returns true.
 */
package io.cloudx.adapter.moloco

import android.view.View
import android.view.ViewGroup

import com.moloco.sdk.publisher.NativeAd

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage

/**
 * [CloudXNativeAd] implementation for Moloco, backed by [NativeAd.Assets].
 */
internal class MolocoCloudXNativeAd(
    private val molocoNativeAd: NativeAd,
    private val assets: NativeAd.Assets,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean,
    private val handleImpressionInPrepare: Boolean,
) : CloudXNativeAd {


    override val icon: CloudXNativeAdImage?
        get() = assets.iconUri?.let { CloudXNativeAdImage(uri = it) }

    override val mainImage: CloudXNativeAdImage?
        get() = assets.mainImageUri?.let { CloudXNativeAdImage(uri = it) }

    override val title: String? get() = assets.title

    override val body: String? get() = assets.description


    override val advertiser: String? get() = assets.sponsorText

    /**
     * A constant 0, not derived from the assets.
     */
    override val mediaContentAspectRatio: Float get() = 0f

    /**
     * A null rating stays null; any other rating is widened to Double.
     */
    override val starRating: Double? get() = assets.rating?.toDouble()

    override val callToAction: String? get() = assets.callToActionText

    override val mediaView: View? get() = assets.mediaView

    override val optionsView: View? get() = null
    /**
     * Initialized once and never changed, so it stays false.
     */
    override val isExpired: Boolean = false

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        // When the ad is no longer current, no click listeners are installed.
        if (!isCurrentAd()) {
            logger.e("prepareForInteraction failed: Moloco native ad is no longer current")
            return false
        }

        return try {
            molocoNativeAd.apply {
                clickableViews.forEach {
                    // Replaces any existing click listener on each view.
                    it.setOnClickListener {
                        handleGeneralAdClick()
                    }

                }
                // The impression is recorded here only when the constructor flag is set.
                if (handleImpressionInPrepare) {
                    handleImpression()
                }
            }

            true
        } catch (e: Exception) {
            logger.e("prepareForInteraction failed", e)
            false
        }
    }
}
