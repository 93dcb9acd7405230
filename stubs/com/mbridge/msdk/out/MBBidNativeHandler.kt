// Stand-in for the Mintegral SDK's bid native handler, its campaign (the ad's assets), frames and
// listeners, as the CloudX Mintegral adapter uses them: loads one campaign from the bid markup it is
// given (a native bid for its placement, carrying the ad's texts and image URLs); a registered view
// reports the impression once attached to a window and a click on each clickable view.
package com.mbridge.msdk.out

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import org.json.JSONObject

/** One native ad's assets. */
class Campaign internal constructor(markup: JSONObject) {
    val appName: String? = markup.optString("title").ifEmpty { null }
    val appDesc: String? = markup.optString("body").ifEmpty { null }
    val adCall: String? = markup.optString("callToAction").ifEmpty { null }
    val iconUrl: String? = markup.optString("iconUrl").ifEmpty { null }
    val imageUrl: String? = markup.optString("imageUrl").ifEmpty { null }
    val rating: Double = markup.optDouble("rating", 0.0)
    /** Seconds of video; 0 for a static ad. */
    val videoLength: Int = markup.optInt("videoLength", 0)
    /** Width / height of the main image, 0 when the markup does not give its size. */
    internal val aspectRatio: Float = markup.optInt("h", 0).let { h -> if (h > 0) markup.optInt("w", 0).toFloat() / h else 0f }
}

/** A group of campaigns served as one frame. */
class Frame

interface NativeListener {
    interface NativeAdListener {
        fun onLoggingImpression(adSourceType: Int)
        fun onAdLoadError(message: String)
        fun onAdLoaded(campaigns: List<Campaign>?, type: Int)
        fun onAdFramesLoaded(frames: List<Frame>)
        fun onAdClick(campaign: Campaign)
    }
}

interface OnMBMediaViewListener {
    fun onVideoAdClicked(campaign: Campaign)
    fun onVideoStart()
    fun onFinishRedirection(campaign: Campaign, url: String)
    fun onRedirectionFailed(campaign: Campaign, url: String)
    fun onEnterFullscreen()
    fun onExitFullscreen()
    fun onStartRedirection(campaign: Campaign, url: String)
}

class MBBidNativeHandler(private val properties: Map<String, Any>, private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private var listener: NativeListener.NativeAdListener? = null
    private val impressed = mutableSetOf<Campaign>()
    private val attachWatchers = mutableMapOf<View, View.OnAttachStateChangeListener>()

    /** The creative of the loaded bid. */
    var creativeIdWithUnitId: String? = null
        private set

    fun setAdListener(listener: NativeListener.NativeAdListener?) { this.listener = listener }

    fun bidLoad(token: String) {
        val placementId = properties[PROPERTY_PLACEMENT_ID] as? String ?: ""
        val markup = BidMarkup.read(token, placementId, "native")
        creativeIdWithUnitId = markup.bidId
        main.post {
            val json = markup.json
            if (json == null) listener?.onAdLoadError(markup.error ?: "load no ad")
            else listener?.onAdLoaded(listOf(Campaign(json)), AD_SOURCE_BID)
        }
    }

    /** Makes each of [clickableViews] report a click; [container] reports the impression once on screen. */
    fun registerView(container: View, clickableViews: List<View>, campaign: Campaign) {
        clickableViews.forEach { view -> view.setOnClickListener { listener?.onAdClick(campaign) } }
        if (container.isAttachedToWindow) logImpression(campaign)
        else {
            val watcher = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) = logImpression(campaign)
                override fun onViewDetachedFromWindow(v: View) {}
            }
            attachWatchers.put(container, watcher)?.let(container::removeOnAttachStateChangeListener)
            container.addOnAttachStateChangeListener(watcher)
        }
    }

    fun unregisterView(container: View, clickableViews: List<View>, campaign: Campaign) {
        clickableViews.forEach { view -> view.setOnClickListener(null) }
        attachWatchers.remove(container)?.let(container::removeOnAttachStateChangeListener)
    }

    private fun logImpression(campaign: Campaign) {
        if (impressed.add(campaign)) listener?.onLoggingImpression(AD_SOURCE_BID)
    }

    fun bidRelease() {
        main.removeCallbacksAndMessages(null)
        creativeIdWithUnitId = null
    }

    companion object {
        private const val PROPERTY_PLACEMENT_ID = "placement_id"
        private const val PROPERTY_UNIT_ID = "unit_id"
        /** The ad source type reported for bid ads. */
        private const val AD_SOURCE_BID = 1

        /** The load properties for a placement and unit; callers add their own (ad count, video). */
        @JvmStatic
        fun getNativeProperties(placementId: String, unitId: String): MutableMap<String, Any> =
            mutableMapOf(PROPERTY_PLACEMENT_ID to placementId, PROPERTY_UNIT_ID to unitId)
    }
}
