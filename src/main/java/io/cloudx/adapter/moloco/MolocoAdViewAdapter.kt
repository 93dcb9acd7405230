/*
 * Adapts a Moloco banner or MREC ad to CloudX's ad view adapter contract. `load` checks that the
 * Moloco SDK is initialized and that a placement ID exists, then asks Moloco to create the ad
 * asynchronously. The creation callback stores the banner, attaches one `PlacementListener` for
 * both show and load events, and loads the banner with `adm`. `PlacementListener` forwards
 * Moloco's load, show, click and hide events to the CloudX listener. `destroy` detaches the
 * listener, destroys the banner and clears both references, so later callbacks reach no listener.
 */
package io.cloudx.adapter.moloco

import android.content.Context
import android.os.Bundle

import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams

internal class MolocoAdViewAdapter(
    private val context: Context,
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger
) : CloudXAdViewAdapter() {

    /**
     * Set in the creation callback before `load` is called on it, read by `onAdLoadSuccess`, and
     * cleared by `destroy`.
     */
    private var banner: Banner? = null


    override fun load(params: CloudXAdapterLoadParams) {
        // Reports the error through the listener and returns before any Moloco call is made.
        if (!Moloco.isInitialized()) {
            val err = "Moloco SDK not initialized"
            logger.e(err)
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(err))
            return
        }

        val placementId = getMolocoPlacementId(serverExtras)
        // Rejects both a missing ID and an empty string.
        if (placementId.isNullOrEmpty()) {
            val err = "Moloco placement ID is null or empty"
            logger.e(err)
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(err))
            return
        }

        logger.d("Loading $adViewSize ad for Moloco placement: $placementId")

        // Creation is asynchronous: a null banner ends in an error, and a non-null one goes on to
        // load.
        val createAdCallback: (Banner?, MolocoAdError.AdCreateError?) -> Unit = { banner, createError ->
            if (banner == null) {
                // Falls back to an internal error when Moloco returns neither a banner nor an
                // error.
                val cxError = createError?.toCloudXError()
                    ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Moloco failed to create banner")
                logger.e("Banner ad create failed for Moloco placement $placementId: ${cxError.message}")
                listener?.onAdError(cxError)
            } else {
                // Must be stored before `load`, or `onAdLoadSuccess` would find no banner and
                // report an invalid load state.
                this@MolocoAdViewAdapter.banner = banner
                // The same instance serves as the show listener and as the load listener.
                val callbackListener = createListener(placementId)
                banner.setAdShowListener(callbackListener)
                banner.load(adm, callbackListener)
            }
        }

        // Only `MREC` uses `createMREC`; every other size goes through `createBanner`.
        if (adViewSize == CloudXAdViewSize.MREC) {
            // No listener is passed here; events arrive through the listener attached in the
            // creation callback.
            Moloco.createMREC(mediationInfo = molocoMediationInfo, adUnitId = placementId, listener = null, callback = createAdCallback)
        } else {
            Moloco.createBanner(mediationInfo = molocoMediationInfo, adUnitId = placementId, listener = null, callback = createAdCallback)
        }
    }

    override fun destroy() {
        // Recomputed only for the log line below, so it may be null.
        val placementId = getMolocoPlacementId(serverExtras)
        logger.d("Destroying $adViewSize ad for Moloco placement: $placementId")

        // Detaches the show listener first so the banner cannot call back into this adapter during
        // teardown.
        banner?.setAdShowListener(null)
        banner?.destroy()

        banner = null
        // After this, every `listener?.` call in late callbacks does nothing.
        listener = null
    }

    private fun createListener(placementId: String) = PlacementListener(placementId)

    /**
     * Inner class so it can read the outer adapter's `banner`, `listener` and `logger`.
     */
    internal inner class PlacementListener(private val placementId: String) : AdLoad.Listener, BannerAdShowListener {
        override fun onAdLoadSuccess(ad: MolocoAd) {
            logger.d("Banner ad loaded for Moloco placement: $placementId")
            // A local copy keeps the null check and its use on the same value; if `destroy` has
            // already cleared the field, this reports an invalid load state instead.
            val b = banner
            if (b != null) listener?.onAdLoaded(b) else {
                val err = "Moloco onAdLoadSuccess fired but banner was null (placement: $placementId)"
                logger.e(err)
                listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE.toCloudXError(err))
            }
        }

        override fun onAdLoadFailed(error: MolocoAdError) {
            logger.e("Banner ad load failed for Moloco placement $placementId: ${error.description}")
            listener?.onAdError(error.toCloudXError())
        }

        override fun onAdShowSuccess(ad: MolocoAd) {
            logger.d("Banner ad displayed for Moloco placement: $placementId")
            // One show success reports both a display and an impression.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdShowFailed(error: MolocoAdError) {
            logger.e("Banner ad show failed for Moloco placement $placementId: ${error.description}")
            // fail the load
            listener?.onAdError(error.toCloudXError())
        }

        override fun onAdClicked(ad: MolocoAd) {
            logger.d("Banner ad clicked for Moloco placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onAdHidden(ad: MolocoAd) {
            logger.d("Banner ad hidden for Moloco placement: $placementId")
            listener?.onAdHidden()
        }
    }
}
