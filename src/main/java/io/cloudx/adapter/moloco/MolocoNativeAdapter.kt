/*
 * Adapts a Moloco native ad to the CloudX native adapter contract. The load method checks that the
 * Moloco SDK is initialized and that serverExtras holds a placement ID. It then asks Moloco to
 * create a native ad, stores it, and loads it with adm through one inner listener that also
 * receives interaction events. That listener reports success only while the stored ad is still set
 * and has assets, and it forwards impressions and clicks to the CloudX listener. The destroy
 * method clears both the stored ad and the listener, so any later callback reaches no one.
 */
package io.cloudx.adapter.moloco

import android.os.Bundle
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError

class MolocoNativeAdapter(
    private val serverExtras: Bundle,
    private val isNativeInAdView: Boolean,
    private val adm: String,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAdAdapter() {

    @Volatile
    private var nativeAd: NativeAd? = null

    override fun destroy() {
        val placementId = getMolocoPlacementId(serverExtras)
        logger.d("Destroying native ad for Moloco placement: $placementId")
        nativeAd?.destroy()
        nativeAd = null
        // Once this is null, every listener?. call in load and in the inner listener does nothing,
        // so Moloco callbacks that arrive after destroy are dropped.
        listener = null
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // If SDK not initialized yet, return error.
        if (!Moloco.isInitialized()) {
            logger.e("Moloco SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Moloco SDK not initialized"
                )
            )
            return
        }

        val placementId = getMolocoPlacementId(serverExtras)
        if (placementId.isNullOrEmpty()) {
            logger.e("Moloco placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Moloco placement ID is null or empty"
                )
            )
            return
        }

        logger.d("Loading native ad for Moloco placement: $placementId")

        // No bid response is given at creation time; the ad markup adm is passed later to ad.load
        // instead.
        Moloco.createNativeAd(
            mediationInfo = molocoMediationInfo,
            placementId = placementId,
            bidResponseJson = null,
        ) { ad, createBidError ->
            if (ad == null) {
                // Falls back to a generic internal error when Moloco returns neither an ad nor an
                // error.
                val cloudXError = createBidError?.toCloudXError()
                    ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Moloco failed to create native ad")
                logger.e("Native ad create failed for Moloco placement $placementId: ${cloudXError.message}")
                listener?.onAdError(cloudXError)
                return@createNativeAd
            }

            // Stored before ad.load so that onAdLoadSuccess can read it back; if destroy runs in
            // between, that callback sees null and reports an invalid load state.
            nativeAd = ad

            // A single object serves as both the load listener and the interaction listener, so
            // impression and click events are logged with the same placement ID.
            val interactionListener = NativeAdInteractionAndLoadListener(placementId).also { ad.setInteractionListener(it) }
            ad.load(adm, interactionListener)
        }
    }

    /**
     * Triggers the impression manually when the native ad is rendered inside an ad view.
     */
    override fun onAttachedToAdViewContainer() {
        // Outside an ad view the wrapper triggers the impression in prepare instead, because
        // handleImpressionInPrepare is passed as !isNativeInAdView.
        if (!isNativeInAdView) return

        // Does nothing if the ad was never created or has been destroyed.
        val nativeAd = nativeAd ?: return
        nativeAd.handleImpression()
    }

    private inner class NativeAdInteractionAndLoadListener(private val placementId: String) : AdLoad.Listener, NativeAd.InteractionListener {

        override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
            logger.e("Native ad load failed for Moloco placement $placementId: ${molocoAdError.description}")
            listener?.onAdError(molocoAdError.toCloudXError())
        }

        override fun onAdLoadSuccess(molocoAd: MolocoAd) {
            val ad = nativeAd
            if (ad == null) {
                // Ad got cleared between load and success callback — should not happen in normal flow.
                val msg = "Moloco onAdLoadSuccess fired but nativeAd was null (placement: $placementId)"
                logger.e(msg)
                listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE.toCloudXError(msg))
                return
            }

            // Fail the load if the native assets are missing.
            val assets = ad.assets
            if (assets == null) {
                val msg = "Moloco native ad assets are null (placement: $placementId)"
                logger.e(msg)
                listener?.onAdError(CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError(msg))
                return
            }

            logger.d("Native ad loaded for Moloco placement: $placementId")
            // isCurrentAd compares by identity, so the wrapper can tell when this ad has been
            // destroyed or replaced. Because the impression flag is the inverse of
            // isNativeInAdView, only one of the two impression paths is used.
            listener?.onNativeAdLoaded(
                nativeAd = MolocoCloudXNativeAd(
                    molocoNativeAd = ad,
                    assets = assets,
                    logger = logger,
                    isCurrentAd = { nativeAd === ad },
                    handleImpressionInPrepare = !isNativeInAdView,
                )
            )
        }

        override fun onImpressionHandled() {
            logger.d("Native ad impression for Moloco placement: $placementId")
            listener?.onAdImpression()
        }

        override fun onGeneralClickHandled() {
            logger.d("Native ad clicked for Moloco placement: $placementId")
            listener?.onAdClicked()
        }
    }
}
