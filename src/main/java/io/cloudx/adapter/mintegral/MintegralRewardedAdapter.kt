/*
 * Loads and shows a Mintegral bid-based rewarded video and passes its lifecycle on to the CloudX
 * listener. load checks SDK state, server extras and the bid token, then builds a fresh handler
 * through the injectable factory and calls loadFromBid. The inner listener turns SDK callbacks
 * into loaded, error, display, reward and click events. show relies on the handler stored by an
 * earlier load reporting isBidReady. destroy unhooks the callback and drops the handler and
 * listener, after which callbacks reach no CloudX listener.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle

import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Mintegral rewarded video ad adapter
 */
class MintegralRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val createAdHandler: (
        context: Context,
        placementId: String,
        unitId: String,
    ) -> MBBidRewardVideoHandler = { ctx, placementId, unitId ->
        MBBidRewardVideoHandler(ctx.applicationContext, placementId, unitId)
    },
) : CloudXRewardedAdapter() {

    // Handler from the most recent load that got past validation; show, isAdReady and the
    // creative-id lookup read it, and null means not loaded or destroyed.
    private var adHandler: MBBidRewardVideoHandler? = null

    // Each failed check reports exactly one onAdError and returns before a handler is created, so
    // any previous handler stays in place.
    override fun load(params: CloudXAdapterLoadParams) {
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Mintegral SDK not initialized",
                )
            )
            return
        }

        val placementId = serverExtras.getMintegralPlacementId()
        val unitId = serverExtras.getMintegralAdUnitId()

        if (placementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral placement ID is null or empty",
                )
            )
            return
        }

        if (unitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral ad unit ID is null or empty",
                )
            )
            return
        }

        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral bid token (adm) is empty",
                )
            )
            return
        }

        logger.d("Loading rewarded ad for Mintegral placement: $placementId, adUnit: $unitId")

        val newAdHandler = createAdHandler(context, placementId, unitId)
        // Clearing the old handler's listener unhooks the superseded load from this adapter's
        // callbacks before the new handler replaces it.
        adHandler?.setRewardVideoListener(null)
        adHandler = newAdHandler

        newAdHandler.setRewardVideoListener(MintegralRewardedVideoListener(placementId))

        logger.d("Starting to load rewarded ad from bid for Mintegral placement: $placementId")
        newAdHandler.loadFromBid(adm)
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getMintegralPlacementId()

        logger.d("Attempting to show rewarded ad for Mintegral placement: $placementId")

        val handler = adHandler
        if (handler == null) {
            logger.w("Rewarded ad handler is null")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Rewarded ad handler is null",
                )
            )
            return
        }

        // Readiness is read from the SDK at show time rather than taken from the earlier load
        // callback; a handler that exists but is not ready still gets ADAPTER_AD_NOT_READY.
        val isReady = handler.isBidReady()

        if (!isReady) {
            logger.w("Rewarded ad is not ready to show (isBidReady=false)")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Rewarded ad is not ready to show (isBidReady=false)",
                )
            )
            return
        }

        logger.d("Showing rewarded ad for Mintegral placement: $placementId")
        handler.showFromBid(params.activity)
    }

    override fun isAdReady(): Boolean {
        // False when no handler exists, since adHandler?. yields null and null == true is false.
        return adHandler?.isBidReady() == true
    }

    override fun destroy() {
        val placementId = serverExtras.getMintegralPlacementId()
        logger.d("Destroying rewarded ad for Mintegral placement: $placementId")

        // Nulling listener turns every listener?. call in this class into a no-op afterwards,
        // including callbacks that still arrive from the SDK.
        adHandler?.setRewardVideoListener(null)
        adHandler = null
        listener = null
    }

    // Inner class so callbacks read the adapter's current adHandler, listener, reward and
    // serverExtras; the captured placementId is used only in log lines.
    private inner class MintegralRewardedVideoListener(private val placementId: String) :
        RewardVideoListener {

        override fun onLoadSuccess(placementID: MBridgeIds?) {
            logger.d("Rewarded campaign loaded for Mintegral placement: $placementId")
        }

        /**
         * Only this callback, not onLoadSuccess, reports onAdLoaded, so the ad counts as loaded
         * once the video itself has loaded.
         */
        override fun onVideoLoadSuccess(placementID: MBridgeIds?) {
            // Read from the adapter's current handler, which is null after destroy, giving a null
            // creativeId.
            val creativeId = adHandler?.getCreativeIdWithUnitId()
            logger.d("Rewarded video loaded for Mintegral placement: $placementId, creativeId: $creativeId")
            listener?.onAdLoaded(mintegralCreativeIdExtras(creativeId))
        }

        override fun onVideoLoadFail(placementID: MBridgeIds?, errorMsg: String?) {
            logger.e("Rewarded video failed to load for Mintegral placement $placementId: $errorMsg")
            listener?.onAdError(errorMsg.toMintegralError())
        }

        override fun onAdShow(placementID: MBridgeIds?) {
            logger.d("Rewarded ad displayed for Mintegral placement: $placementId")
            // One SDK show callback produces both the displayed and the impression event, in that
            // order.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onShowFail(placementID: MBridgeIds?, errorMsg: String?) {
            logger.e("Rewarded ad failed to show for Mintegral placement $placementId: $errorMsg")
            // A null errorMsg falls back to a default, so the message reads "[Mintegral] Ad
            // display failed".
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                    "[Mintegral] ${errorMsg ?: "Ad display failed"}",
                )
            )
        }

        override fun onAdClose(placementID: MBridgeIds?, rewardInfo: RewardInfo?) {
            val isCompleteView = rewardInfo?.isCompleteView == true
            logger.d("Rewarded ad closed for Mintegral placement: $placementId, isCompleteView: $isCompleteView")

            // The reward goes out before onAdHidden; a user who closes early (isCompleteView
            // false, or rewardInfo null) is still rewarded when shouldAlwaysRewardUser returns
            // true.
            if (isCompleteView || serverExtras.shouldAlwaysRewardUser()) {
                listener?.onUserRewarded(reward)
            }

            listener?.onAdHidden()
        }

        override fun onVideoComplete(placementID: MBridgeIds?) {
            logger.d("Rewarded video complete for Mintegral placement: $placementId")
        }

        override fun onEndcardShow(placementID: MBridgeIds?) {
            logger.d("Rewarded endcard displayed for Mintegral placement: $placementId")
        }

        override fun onVideoAdClicked(placementID: MBridgeIds?) {
            logger.d("Rewarded ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }
    }
}
