// Stand-in for the Mintegral SDK's public "out" API: SDK factory, init listener and the bid
// rewarded-video handler the CloudX Mintegral adapter uses.
package com.mbridge.msdk.out

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mbridge.msdk.MBridgeSDK

object MBridgeSDKFactory {
    private val sdk by lazy { MBridgeSDK::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance() }

    @JvmStatic
    fun getMBridgeSDK(): MBridgeSDK = sdk
}

interface SDKInitStatusListener {
    fun onInitSuccess()
    fun onInitFail(errorMessage: String?)
}

/** The placement and unit an event is about. */
class MBridgeIds(val placementId: String, val unitId: String)

/** Whether the video was watched to the end. */
class RewardInfo(val isCompleteView: Boolean)

interface RewardVideoListener {
    fun onLoadSuccess(placementID: MBridgeIds?)
    fun onVideoLoadSuccess(placementID: MBridgeIds?)
    fun onVideoLoadFail(placementID: MBridgeIds?, errorMsg: String?)
    fun onAdShow(placementID: MBridgeIds?)
    fun onShowFail(placementID: MBridgeIds?, errorMsg: String?)
    fun onAdClose(placementID: MBridgeIds?, rewardInfo: RewardInfo?)
    fun onVideoComplete(placementID: MBridgeIds?)
    fun onEndcardShow(placementID: MBridgeIds?)
    fun onVideoAdClicked(placementID: MBridgeIds?)
}

/** A rewarded video loaded from a bid: shown once; plays to the end, then closes. */
class MBBidRewardVideoHandler(private val context: Context, private val placementId: String, private val unitId: String) {
    private var listener: RewardVideoListener? = null
    private var ready = false
    private var creativeId: String? = null
    private val ids = MBridgeIds(placementId, unitId)
    private val main = Handler(Looper.getMainLooper())

    fun setRewardVideoListener(listener: RewardVideoListener?) { this.listener = listener }

    fun loadFromBid(token: String) {
        val markup = BidMarkup.read(token, placementId, "rewarded")
        creativeId = markup.bidId
        main.post {
            if (markup.error != null) listener?.onVideoLoadFail(ids, markup.error) else {
                ready = true
                listener?.onLoadSuccess(ids)
                listener?.onVideoLoadSuccess(ids)
            }
        }
    }

    fun isBidReady(): Boolean = ready

    fun getCreativeIdWithUnitId(): String? = creativeId

    fun showFromBid(activity: Activity) {
        if (!ready) {
            main.post { listener?.onShowFail(ids, "no ads available can show") }
            return
        }
        ready = false
        main.post {
            listener?.onAdShow(ids)
            listener?.onVideoComplete(ids)
            listener?.onEndcardShow(ids)
            // Always reports a completed view straight after the show, with no playback; the real
            // SDK closes only when the user does.
            listener?.onAdClose(ids, RewardInfo(true))
        }
    }
}
