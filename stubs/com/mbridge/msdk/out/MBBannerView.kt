// Stand-in for the Mintegral SDK's banner view, its size and listener, as the CloudX Mintegral adapter
// uses them: loads from the bid markup it is given (a banner or MREC bid for its placement), shows a
// plain coloured box of the asked size, reports the impression once attached to a window and a click
// on a tap.
package com.mbridge.msdk.out

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout

/** [type] is the SDK's size kind; [width] and [height] are in dp. */
class BannerSize(val type: Int, val width: Int, val height: Int)

interface BannerAdListener {
    fun onLoadSuccessed(ids: MBridgeIds?)
    fun onLoadFailed(ids: MBridgeIds?, errorMessage: String?)
    fun onLogImpression(ids: MBridgeIds?)
    fun onClick(ids: MBridgeIds?)
    fun onLeaveApp(ids: MBridgeIds?)
    fun showFullScreen(ids: MBridgeIds?)
    fun closeFullScreen(ids: MBridgeIds?)
    fun onCloseBanner(ids: MBridgeIds?)
}

class MBBannerView(context: Context) : FrameLayout(context) {
    private var size: BannerSize? = null
    private var placementId = ""
    private var ids: MBridgeIds? = null
    private var listener: BannerAdListener? = null
    private var loaded = false
    private var impressed = false
    private val main = Handler(Looper.getMainLooper())

    /** The creative of the loaded bid. */
    var creativeIdWithUnitId: String? = null
        private set

    fun init(size: BannerSize, placementId: String, unitId: String) {
        this.size = size
        this.placementId = placementId
        ids = MBridgeIds(placementId, unitId)
    }

    /** Seconds between reloads; this stand-in never reloads on its own. */
    fun setRefreshTime(seconds: Int) {}

    /** This stand-in's banner has no close button. */
    fun setAllowShowCloseBtn(allow: Boolean) {}

    fun setBannerAdListener(listener: BannerAdListener?) { this.listener = listener }

    fun loadFromBid(token: String) {
        val markup = BidMarkup.read(token, placementId, "banner", "mrec")
        creativeIdWithUnitId = markup.bidId
        main.post {
            val size = size
            if (markup.error != null || size == null) {
                listener?.onLoadFailed(ids, markup.error ?: "UnitId is null")
                return@post
            }
            val density = resources.displayMetrics.density
            layoutParams = LayoutParams((size.width * density).toInt(), (size.height * density).toInt())
            setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5))
            setOnClickListener { listener?.onClick(ids) }
            loaded = true
            listener?.onLoadSuccessed(ids)
            if (isAttachedToWindow) logImpression()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded) logImpression()
    }

    private fun logImpression() {
        if (impressed) return
        impressed = true
        listener?.onLogImpression(ids)
    }

    fun release() {
        listener = null
        main.removeCallbacksAndMessages(null)
    }
}
