// Stand-in for Meta Audience Network's native ads (com.facebook.ads NativeAdBase, NativeAd,
// NativeBannerAd, MediaView, AdOptionsView): the members the CloudX Meta adapter calls. A native ad
// loads from the bid payload it is given (the ad server's JSON: placementId, format, and the texts
// title, body, callToAction, advertiser); its icon is a solid placeholder; a registered view logs
// the impression once it is attached to a window and reports clicks on the clickable views.
package com.facebook.ads

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import org.json.JSONObject

interface NativeAdListener : AdListener {
    fun onMediaDownloaded(ad: Ad?)
}

/** A native ad's load: its listener, the bid payload and the icon to preload. */
class NativeLoadAdConfig internal constructor(
    internal val listener: NativeAdListener?,
    internal val bid: String?,
    internal val iconWidth: Int,
    internal val iconHeight: Int,
) {
    class Builder internal constructor() {
        private var listener: NativeAdListener? = null
        private var bid: String? = null
        private var iconWidth = 0
        private var iconHeight = 0
        fun withAdListener(listener: NativeAdListener) = apply { this.listener = listener }
        /**
         * Ignored here; the real SDK uses the flag to choose what media to preload.
         */
        fun withMediaCacheFlag(flag: NativeAdBase.MediaCacheFlag) = apply { }
        fun withPreloadedIconView(width: Int, height: Int) = apply { iconWidth = width; iconHeight = height }
        fun withBid(bid: String) = apply { this.bid = bid }
        fun build() = NativeLoadAdConfig(listener, bid, iconWidth, iconHeight)
    }
}

abstract class NativeAdBase(protected val context: Context, override val placementId: String) : Ad {
    enum class MediaCacheFlag { NONE, ALL }

    private var listener: NativeAdListener? = null
    private var assets: JSONObject? = null
    private var registered: View? = null
    private var impressionLogged = false

    var isAdLoaded = false
        private set
    var isAdInvalidated = false
        private set
    var preloadedIconViewDrawable: Drawable? = null
        private set

    val adHeadline: String? get() = assets?.optString("title")?.takeIf { it.isNotEmpty() }
    val adBodyText: String? get() = assets?.optString("body")?.takeIf { it.isNotEmpty() }
    val adCallToAction: String? get() = assets?.optString("callToAction")?.takeIf { it.isNotEmpty() }
    val advertiserName: String? get() = assets?.optString("advertiser")?.takeIf { it.isNotEmpty() }

    /** Width over height of the payload's creative; 0 when it names no size. */
    val aspectRatio: Float
        get() {
            val w = assets?.optInt("w") ?: 0
            val h = assets?.optInt("h") ?: 0
            return if (w > 0 && h > 0) w.toFloat() / h else 0f
        }

    fun buildLoadAdConfig(): NativeLoadAdConfig.Builder = NativeLoadAdConfig.Builder()

    fun loadAd(config: NativeLoadAdConfig) {
        listener = config.listener
        // A native banner is served from a native bid too.
        val error = AudienceNetworkAds.check(placementId, config.bid, "native")
        AudienceNetworkAds.post {
            if (isAdInvalidated) return@post
            if (error != null) return@post listener?.onError(this, error) ?: Unit
            assets = JSONObject(config.bid!!)
            if (config.iconWidth > 0 && config.iconHeight > 0) {
                // A solid colour here; the real SDK gives the downloaded icon.
                preloadedIconViewDrawable = ColorDrawable(Color.rgb(0xF5, 0x7C, 0x00)).apply {
                    setBounds(0, 0, config.iconWidth, config.iconHeight)
                }
            }
            isAdLoaded = true
            listener?.onAdLoaded(this)
            listener?.onMediaDownloaded(this)
        }
    }

    /** Binds [container]: clicks on [clickableViews] report clicks; the impression is logged once it is on screen. */
    protected fun register(container: View, iconView: ImageView?, clickableViews: List<View>) {
        check(isAdLoaded && !isAdInvalidated) { "registerViewForInteraction needs a loaded ad" }
        registered = container
        iconView?.setImageDrawable(preloadedIconViewDrawable)
        clickableViews.forEach { view -> view.setOnClickListener { listener?.onAdClicked(this) } }
        // Being attached is enough to log the impression here; the real SDK waits for the ad to be
        // seen.
        if (container.isAttachedToWindow) logImpression()
        else container.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                if (registered === v) logImpression()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    private fun logImpression() {
        if (impressionLogged || isAdInvalidated) return
        impressionLogged = true
        listener?.onLoggingImpression(this)
    }

    fun unregisterView() {
        // Leaves the click listeners on the clickable views, so clicks still report; the real SDK
        // stops tracking them.
        registered = null
    }

    override fun destroy() {
        isAdInvalidated = true
        registered = null
        listener = null
    }

    companion object {
        /** The ad type a bid payload is for: a native banner for format "native_banner", else a native ad. */
        @JvmStatic
        fun fromBidPayload(context: Context, placementId: String, payload: String): NativeAdBase =
            if (JSONObject(payload).optString("format") == "native_banner") NativeBannerAd(context, placementId)
            else NativeAd(context, placementId, NativeAd.NativeOptions())
    }
}

class NativeAd(context: Context, placementId: String, val options: NativeOptions) : NativeAdBase(context, placementId) {
    /** Video options of a native ad. */
    class NativeOptions {
        var disableFullScreen = false
            private set
        var unMuteVolume = false
            private set
        var hideMediaControls = false
            private set

        fun setDisableFullScreen(value: Boolean) { disableFullScreen = value }
        fun setUnMuteVolume(value: Boolean) { unMuteVolume = value }
        fun setHideMediaControls(value: Boolean) { hideMediaControls = value }
    }

    fun registerViewForInteraction(container: View, mediaView: MediaView, iconView: ImageView?, clickableViews: List<View>) {
        mediaView.showImage()
        register(container, iconView, clickableViews)
    }
}

class NativeBannerAd(context: Context, placementId: String) : NativeAdBase(context, placementId) {
    fun registerViewForInteraction(container: View, iconView: ImageView, clickableViews: List<View>) =
        register(container, iconView, clickableViews)
}

interface MediaViewListener {
    fun onVolumeChange(mediaView: MediaView?, volume: Float)
    fun onPause(mediaView: MediaView?)
    fun onPlay(mediaView: MediaView?)
    fun onComplete(mediaView: MediaView?)
    fun onEnterFullscreen(mediaView: MediaView?)
    fun onExitFullscreen(mediaView: MediaView?)
    fun onFullscreenBackground(mediaView: MediaView?)
    fun onFullscreenForeground(mediaView: MediaView?)
}

/** The ad's main media: an image (a solid placeholder) once the ad is registered with it; no video. */
class MediaView(context: Context) : FrameLayout(context) {
    private var listener: MediaViewListener? = null

    /**
     * Never video here, so MediaViewListener is never called.
     */
    val isVideoContent: Boolean get() = false

    /** Video length in milliseconds; 0 without a video. */
    val videoDuration: Int get() = 0

    fun setListener(listener: MediaViewListener?) { this.listener = listener }

    internal fun showImage() {
        if (childCount == 0) addView(ImageView(context).apply { setImageDrawable(ColorDrawable(Color.rgb(0x15, 0x65, 0xC0))) })
    }
}

/** The AdChoices icon of a native ad; choosing to hide the ad reports a close. */
class AdOptionsView(context: Context, private val ad: NativeAdBase, container: ViewGroup?) : FrameLayout(context) {
    fun interface OnAdClosedListener {
        fun onAdClosed()
    }

    private var closedListener: OnAdClosedListener? = null

    init {
        contentDescription = "AdChoices"
        // Reports a close straight away; the real SDK opens its AdChoices menu.
        setOnClickListener { closedListener?.onAdClosed() }
    }

    fun setOnAdClosedListener(listener: OnAdClosedListener?) { closedListener = listener }
}
