// Stand-in for the Mintegral SDK's bid interstitial handler and its listener, as the CloudX Mintegral
// adapter uses them: loads from the bid markup it is given, is shown once, then closes.
package com.mbridge.msdk.newinterstitial.out

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mbridge.msdk.out.BidMarkup
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

interface NewInterstitialListener {
    fun onLoadCampaignSuccess(ids: MBridgeIds?)
    fun onResourceLoadSuccess(ids: MBridgeIds?)
    fun onResourceLoadFail(ids: MBridgeIds?, msg: String?)
    fun onAdShow(ids: MBridgeIds?)
    fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?)
    fun onAdClicked(ids: MBridgeIds?)
    fun onAdCloseWithNIReward(ids: MBridgeIds?, rewardInfo: RewardInfo?)
    fun onEndcardShow(ids: MBridgeIds?)
    fun onShowFail(ids: MBridgeIds?, msg: String?)
    fun onVideoComplete(ids: MBridgeIds?)
}

/** An interstitial loaded from a bid: shown once; plays to the end, then closes. */
class MBBidNewInterstitialHandler(private val context: Context, private val placementId: String, unitId: String) {
    private var listener: NewInterstitialListener? = null
    private var ready = false
    private var creativeId: String? = null
    private val ids = MBridgeIds(placementId, unitId)
    private val main = Handler(Looper.getMainLooper())

    fun setInterstitialVideoListener(listener: NewInterstitialListener?) { this.listener = listener }

    fun loadFromBid(token: String) {
        val markup = BidMarkup.read(token, placementId, "interstitial")
        creativeId = markup.bidId
        main.post {
            if (markup.error != null) listener?.onResourceLoadFail(ids, markup.error) else {
                ready = true
                listener?.onLoadCampaignSuccess(ids)
                listener?.onResourceLoadSuccess(ids)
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
