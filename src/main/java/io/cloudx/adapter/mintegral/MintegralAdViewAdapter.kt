/*
 * Loads one Mintegral banner from a bid token and passes its lifecycle events to a CloudX
 * listener. load checks SDK readiness and the presence of the placement ID, ad unit ID and adm,
 * reporting the first failure through onAdError and returning. Otherwise it builds an
 * MBBannerView, stores it in bannerView, attaches an inner listener and calls loadFromBid. The
 * inner listener reads the shared bannerView and listener fields, so after destroy nulls both,
 * later SDK callbacks reach no one.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle

import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams

internal class MintegralAdViewAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger
) : CloudXAdViewAdapter() {

    /**
     * Set by load and cleared by destroy; the inner callbacks read it to hand the view and its
     * creative ID to the listener.
     */
    private var bannerView: MBBannerView? = null

    override fun load(params: CloudXAdapterLoadParams) {

        // Runs before anything else, so no view is created unless the initializer flag or the SDK
        // status shows readiness.
        if (!isMintegralSdkInitialized()) {
            val errorMessage = "Mintegral SDK not initialized"
            logger.e(errorMessage)
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(errorMessage)
            )
            return
        }

        // Extract required values from serverExtras
        val placementId = serverExtras.getMintegralPlacementId()
        val adUnitId = serverExtras.getMintegralAdUnitId()


        // Validate required parameters
        if (placementId.isNullOrEmpty()) {
            val errorMessage = "Mintegral placement ID is null or empty"
            logger.e(errorMessage)
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(errorMessage)
            )
            return
        }

        if (adUnitId.isNullOrEmpty()) {
            val errorMessage = "Mintegral ad unit ID is null or empty"
            logger.e(errorMessage)
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(errorMessage)
            )
            return
        }

        if (adm.isEmpty()) {
            val errorMessage = "Mintegral bid token (adm) is empty"
            logger.e(errorMessage)
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(errorMessage)
            )
            return
        }

        logger.d("Loading banner ad for Mintegral placement: $placementId, adUnit: $adUnitId")

        // Create banner size based on CloudX ad view size
        val bannerSize = when (adViewSize) {
            CloudXAdViewSize.standard -> BannerSize(
                4, adViewSize.w, adViewSize.h
            )

            CloudXAdViewSize.MREC -> BannerSize(
                2, adViewSize.w, adViewSize.h
            )

            else -> BannerSize(
                5, adViewSize.w, adViewSize.h
            )
        }

        // Create MBBannerView
        val view = MBBannerView(context)
        // Stored before the listener is attached and loading starts, so onLoadSuccessed can find
        // the view to pass on.
        bannerView = view
        view.apply {
            init(bannerSize, placementId, adUnitId)
            setRefreshTime(0)
            setAllowShowCloseBtn(false)
            // The placementId given here is used only in log messages; events go to whichever
            // listener the adapter holds when they fire.
            setBannerAdListener(MintegralBannerAdListener(placementId))
        }

        logger.d("Starting to load banner ad from bid for Mintegral placement: $placementId")

        // Load the banner ad using bid response
        view.loadFromBid(adm)
    }

    override fun destroy() {
        val placementId = serverExtras.getMintegralPlacementId()
        logger.d("Destroying banner ad for Mintegral placement: $placementId")
        
        // Once the view is released and both fields are null, any late SDK callback finds nothing
        // to report to.
        bannerView?.release()
        bannerView = null
        listener = null
    }

    private inner class MintegralBannerAdListener(private val placementId: String) : BannerAdListener {
        override fun onLoadSuccessed(ids: MBridgeIds?) {
            val creativeId = bannerView?.creativeIdWithUnitId
            logger.d("Banner ad loaded for Mintegral placement: $placementId, creativeId: $creativeId")
            // onAdLoaded fires only while bannerView is still set, so a load finishing after
            // destroy is dropped; creativeId may be null.
            bannerView?.let { listener?.onAdLoaded(it, mintegralCreativeIdExtras(creativeId)) }
        }

        override fun onLoadFailed(ids: MBridgeIds?, errorMessage: String?) {
            logger.e("Banner ad failed to load for Mintegral placement $placementId: $errorMessage")
            // A null SDK message is passed to toMintegralError as it is.
            listener?.onAdError(errorMessage.toMintegralError())
        }

        override fun onLogImpression(ids: MBridgeIds?) {
            logger.d("Banner ad impression for Mintegral placement: $placementId")
            // One Mintegral impression is reported as both displayed and impression, in that
            // order.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onClick(ids: MBridgeIds?) {
            logger.d("Banner ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }

        /**
         * These three events are only logged and are not forwarded to the listener.
         */
        override fun onLeaveApp(ids: MBridgeIds?) {
            logger.d("Banner ad left application for Mintegral placement: $placementId")
        }

        override fun showFullScreen(ids: MBridgeIds?) {
            logger.d("Banner ad expanded to fullscreen for Mintegral placement: $placementId")
        }

        override fun closeFullScreen(ids: MBridgeIds?) {
            logger.d("Banner ad closed fullscreen for Mintegral placement: $placementId")
        }

        override fun onCloseBanner(ids: MBridgeIds?) {
            logger.d("Banner ad close button clicked for Mintegral placement: $placementId")
            // Closing the banner reports the ad as hidden
            listener?.onAdHidden()
        }
    }
}
