// Stand-in for the Mintegral SDK's splash (app-open) handler and its listeners, as the CloudX Mintegral
// adapter uses them: preloads from the bid markup it is given (an app-open bid for its placement); a
// show puts a plain full-size box into the given container, reports it shown, and dismisses it when
// its countdown has run out (the stand-in counts no time).
package com.mbridge.msdk.out

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup

interface MBSplashLoadListener {
    fun isSupportZoomOut(ids: MBridgeIds?, isSupportZoomOut: Boolean)
    fun onLoadFailed(ids: MBridgeIds?, message: String?, requestId: Int)
    fun onLoadSuccessed(ids: MBridgeIds?, requestId: Int)
}

interface MBSplashShowListener {
    fun onAdTick(ids: MBridgeIds?, millisUntilFinished: Long)
    fun onZoomOutPlayFinish(ids: MBridgeIds?)
    fun onZoomOutPlayStart(ids: MBridgeIds?)
    fun onAdClicked(ids: MBridgeIds?)
    fun onDismiss(ids: MBridgeIds?, type: Int)
    fun onShowFailed(ids: MBridgeIds?, message: String?)
    fun onShowSuccessed(ids: MBridgeIds?)
}

class MBSplashHandler(private val activity: Activity?, private val placementId: String, unitId: String) {
    constructor(placementId: String, unitId: String) : this(null, placementId, unitId)

    private val ids = MBridgeIds(placementId, unitId)
    private val main = Handler(Looper.getMainLooper())
    private var loadListener: MBSplashLoadListener? = null
    private var showListener: MBSplashShowListener? = null
    private var loadedToken: String? = null
    private var requestId = 0

    /** The creative of the loaded bid. */
    var creativeIdWithUnitId: String? = null
        private set

    fun setSplashLoadListener(listener: MBSplashLoadListener?) { loadListener = listener }

    fun setSplashShowListener(listener: MBSplashShowListener?) { showListener = listener }

    fun preLoadByToken(token: String) {
        val markup = BidMarkup.read(token, placementId, "appopen")
        creativeIdWithUnitId = markup.bidId
        val request = ++requestId
        main.post {
            if (markup.error != null) loadListener?.onLoadFailed(ids, markup.error, request) else {
                loadedToken = token
                loadListener?.isSupportZoomOut(ids, false)
                loadListener?.onLoadSuccessed(ids, request)
            }
        }
    }

    /** True once [token] has been preloaded and not shown yet. */
    fun isReady(token: String): Boolean = loadedToken != null && loadedToken == token

    fun show(container: ViewGroup, token: String) {
        if (!isReady(token)) {
            main.post { showListener?.onShowFailed(ids, "no ads available can show") }
            return
        }
        loadedToken = null
        val ad = View(container.context).apply {
            setBackgroundColor(Color.rgb(0x6A, 0x1B, 0x9A))
            setOnClickListener { showListener?.onAdClicked(ids) }
        }
        container.addView(ad, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        main.post {
            showListener?.onShowSuccessed(ids)
            // One tick at zero; the real splash ticks down its countdown before dismissing.
            showListener?.onAdTick(ids, 0L)
            container.removeView(ad)
            showListener?.onDismiss(ids, DISMISS_TYPE_COUNTDOWN)
        }
    }

    fun onDestroy() {
        loadedToken = null
        main.removeCallbacksAndMessages(null)
    }

    private companion object {
        /** onDismiss's type when the countdown ran out. */
        const val DISMISS_TYPE_COUNTDOWN = 2
    }
}
