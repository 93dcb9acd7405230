/*
 * Loads and shows Mintegral bid interstitials for CloudX. load checks that the Mintegral SDK is
 * initialized and that the placement ID, ad unit ID and adm bid token are non-empty, reporting a
 * matching error code for each missing item. It then builds a handler through createAdHandler,
 * attaches a listener that forwards Mintegral events to the CloudX listener, and calls
 * loadFromBid. show needs the handler from a prior load to report isBidReady. destroy detaches
 * that listener and drops both the handler and the CloudX listener, so later events reach no one.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle

import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * Interstitial adapter for Mintegral SDK using the new interstitial ad system.
 *
 * Supports bid ads only via loadFromBid() with ADM tokens.
 */
class MintegralInterstitialAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    private val createAdHandler: (Context, String, String) -> MBBidNewInterstitialHandler = { ctx, placementId, adUnitId ->
        MBBidNewInterstitialHandler(ctx.applicationContext, placementId, adUnitId)
    },
) : CloudXInterstitialAdapter() {

    // This is set by load and read by show and isAdReady; it is null before any load and after
    // destroy.
    private var adHandler: MBBidNewInterstitialHandler? = null

    override fun destroy() {
        val placementId = serverExtras.getMintegralPlacementId()
        logger.d("Destroying interstitial ad for Mintegral placement: $placementId")
        // Detaching the listener stops the Mintegral handler from calling back into this adapter
        // after destruction.
        adHandler?.setInterstitialVideoListener(null)
        adHandler = null
        listener = null
    }

    override fun isAdReady(): Boolean {
        // Returns false when no handler exists yet.
        return adHandler?.isBidReady() == true
    }

    override fun load(params: CloudXAdapterLoadParams) {
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Mintegral SDK not initialized",
                ),
            )
            return
        }

        // In this nested let chain, a null or empty placement ID falls through to the outer run
        // and a bad ad unit ID to the inner run. Each case therefore reports its own message.
        serverExtras.getMintegralPlacementId()?.takeIf { it.isNotEmpty() }?.let { placementId ->
            serverExtras.getMintegralAdUnitId()?.takeIf { it.isNotEmpty() }?.let { adUnitId ->
                if (adm.isEmpty()) {
                    logger.e("Mintegral bid token (adm) is empty")
                    listener?.onAdError(
                        CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                            "Mintegral bid token (adm) is empty",
                        ),
                    )
                    return
                }

                logger.d("Loading interstitial ad for Mintegral placement: $placementId, adUnit: $adUnitId")

                // By default the handler is built with the application context; the constructor
                // parameter lets callers supply another factory.
                val handler = createAdHandler(context, placementId, adUnitId)
                // The previous handler's listener is cleared before it is replaced, so a repeated
                // load does not receive events from the old handler.
                adHandler?.setInterstitialVideoListener(null)
                adHandler = handler

                handler.setInterstitialVideoListener(
                    object : NewInterstitialListener {
                        override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
                            logger.d("Interstitial campaign loaded for Mintegral placement: $placementId")
                        }

                        override fun onResourceLoadSuccess(ids: MBridgeIds?) {
                            // The adHandler field is read when the callback fires, so the creative
                            // ID comes from whichever handler is current at that moment.
                            val creativeId = adHandler?.getCreativeIdWithUnitId()
                            logger.d("Interstitial ad resources loaded for Mintegral placement: $placementId, creativeId: $creativeId")
                            // Loaded is signaled only once resources finish loading; campaign
                            // success alone is just logged.
                            listener?.onAdLoaded(mintegralCreativeIdExtras(creativeId))
                        }

                        override fun onResourceLoadFail(ids: MBridgeIds?, msg: String?) {
                            logger.e("Interstitial ad failed to load for Mintegral placement $placementId: $msg")
                            // The message may be null and is passed through toMintegralError as
                            // is.
                            listener?.onAdError(msg.toMintegralError())
                        }

                        override fun onAdShow(ids: MBridgeIds?) {
                            logger.d("Interstitial ad displayed for Mintegral placement: $placementId")
                            // One show event produces both displayed and impression, in that
                            // order.
                            listener?.onAdDisplayed()
                            listener?.onAdImpression()
                        }

                        override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                            logger.d("Interstitial ad closed for Mintegral placement: $placementId")
                            listener?.onAdHidden()
                        }

                        override fun onAdClicked(ids: MBridgeIds?) {
                            logger.d("Interstitial ad clicked for Mintegral placement: $placementId")
                            listener?.onAdClicked()
                        }

                        override fun onAdCloseWithNIReward(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                            // A reward on an interstitial is only logged; no reward is forwarded.
                            logger.w("Unexpected reward on interstitial ad (not supported): $rewardInfo")
                        }

                        override fun onEndcardShow(ids: MBridgeIds?) {
                            logger.d("Interstitial endcard displayed for Mintegral placement: $placementId")
                        }

                        override fun onShowFail(ids: MBridgeIds?, msg: String?) {
                            logger.e("Interstitial ad failed to show for Mintegral placement $placementId: $msg")
                            listener?.onAdError(
                                CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                                    "[Mintegral] ${msg ?: "Ad display failed"}",
                                ),
                            )
                        }

                        override fun onVideoComplete(ids: MBridgeIds?) {
                            logger.d("Interstitial video complete for Mintegral placement: $placementId")
                        }
                    },
                )

                logger.d("Starting to load interstitial ad from bid for Mintegral placement: $placementId")
                // The outcome arrives later through the listener above, not from this call.
                handler.loadFromBid(adm)
            } ?: run {
                logger.e("Mintegral ad unit ID is null or empty")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                        "Mintegral ad unit ID is null or empty",
                    ),
                )
            }
        } ?: run {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral placement ID is null or empty",
                ),
            )
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getMintegralPlacementId()
        logger.d("Attempting to show interstitial ad for Mintegral placement: $placementId")

        val handler = adHandler
        // Reached when show is called before any load or after destroy.
        if (handler == null) {
            logger.w("Interstitial ad handler is null")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial ad handler is null"),
            )
            return
        }

        if (handler.isBidReady()) {
            logger.d("Showing interstitial ad for Mintegral placement: $placementId")
            // No callback fires here; success or failure comes through onAdShow or onShowFail.
            handler.showFromBid(params.activity)
        } else {
            logger.w("Interstitial ad is not ready to show (isBidReady=false)")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Interstitial ad is not ready to show (isBidReady=false)",
                ),
            )
        }
    }
}
