package io.cloudx.sdk

import android.view.View
import android.view.ViewGroup

/**
 * Assets and interaction hook of a loaded native ad. The SDK binds the assets into a
 * [CloudXNativeAdView] and then calls [prepareForInteraction] with the views that take clicks.
 */
interface CloudXNativeAd {
    /**
     * Every text and image asset may be null, so binding code must cope with missing ones.
     */
    val title: String?
    val body: String?
    val advertiser: String?
    val callToAction: String?
    val starRating: Double?
    val icon: CloudXNativeAdImage?
    val mainImage: CloudXNativeAdImage?

    /** Width/height of the media content; 0 when unknown. */
    val mediaContentAspectRatio: Float
    val mediaView: View?
    val optionsView: View?
    val isExpired: Boolean
    /**
     * These defaults report no video. A video ad overrides both of them.
     */
    val isVideoContent: Boolean get() = false

    /** Video length in seconds; 0 when there is no video. */
    val videoDuration: Double get() = 0.0

    /**
     * Registers [clickableViews] inside [container] for clicks and impression tracking. Returns
     * false when the ad cannot be bound.
     */
    fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean
}
