/*
 * Wraps a Moloco interstitial behind the CloudX interstitial adapter contract. load() checks that
 * Moloco is initialized and that the server extras give a placement ID. It then asks Moloco to
 * create an interstitial and, once created, loads it with the bid markup in adm. One inner
 * listener object receives both load and show callbacks and forwards them to the CloudX listener,
 * so show() works only after load() has stored the ad and that listener. destroy() clears all
 * three references.
 */
package io.cloudx.adapter.moloco

import android.content.Context
import android.os.Bundle

import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.InterstitialAdShowListener
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

internal class MolocoInterstitialAdapter(
    private val context: Context,
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger
) : CloudXInterstitialAdapter() {

    /**
     * Set only inside the create callback, so it stays null until Moloco has created the ad.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Kept so show() passes the same object that load() used, which ties show events to the same
     * placement ID.
     */
    private var showListener: InterstitialAdListener? = null

    override fun isAdReady(): Boolean {
        // Returns false before creation and while the created ad is still loading, because a null
        // result does not equal true.
        return interstitialAd?.isLoaded() == true
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // Check if Moloco is initialized
        if (!Moloco.isInitialized()) {
            logger.e("Moloco SDK not initialized")
            // Early exits report through the listener instead of throwing, and nothing is created
            // with Moloco.
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Moloco SDK not initialized"
                )
            )
            return
        }

        // Get placement ID from server extras
        val placementId = getMolocoPlacementId(serverExtras)
        // Covers both a missing placement ID and an empty string; Moloco is not called in either
        // case.
        if (placementId.isNullOrEmpty()) {
            logger.e("Moloco placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Moloco placement ID is null or empty"
                )
            )
            return
        }

        logger.d("Loading interstitial ad for Moloco placement: $placementId")

        // Create the interstitial, then load it with the bid markup
        Moloco.createInterstitial(
            mediationInfo = molocoMediationInfo,
            adUnitId = placementId,
            keywords = null,
            createCallback = { interstitialAd, adCreateError ->
                if (interstitialAd == null) {
                    // Prefers Moloco's own error. If the callback gives neither an ad nor an
                    // error, a generic internal error is reported so the caller still gets an
                    // outcome.
                    val error = adCreateError?.toCloudXError()
                        ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                            "Moloco failed to create interstitial"
                        )
                    logger.e("Interstitial ad create failed for Moloco placement ${placementId}: ${error.message}")
                    listener?.onAdError(error)
                } else {
                    // The ad is stored before its load finishes, so isAdReady() stays false until
                    // Moloco reports it loaded.
                    this.interstitialAd = interstitialAd
                    this.showListener = InterstitialAdListener(placementId)
                    interstitialAd.load(adm, showListener!!)
                }
            }
        )
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = getMolocoPlacementId(serverExtras)
        logger.d("Attempting to show interstitial ad for Moloco placement: $placementId")
        // All three checks must pass. Calling show() before a successful load or after destroy()
        // reports ADAPTER_AD_NOT_READY instead.
        if (interstitialAd != null && interstitialAd!!.isLoaded() && showListener != null) {
            logger.d("Showing interstitial ad for Moloco placement: $placementId")
            interstitialAd!!.show(adShowListener = showListener!!)
        } else {
            logger.w("Interstitial ad not ready to show for Moloco placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Interstitial ad is not loaded or ready to play"
                )
            )
        }
    }

    override fun destroy() {
        val placementId = getMolocoPlacementId(serverExtras)
        logger.d("Destroying interstitial ad for Moloco placement: $placementId")
        interstitialAd?.destroy()
        interstitialAd = null
        showListener = null
        // Once this is cleared, later Moloco callbacks reaching the inner listener are only logged
        // and not forwarded.
        listener = null
    }

    /**
     * Inner class, so each callback reads the adapter's current listener field at call time.
     */
    private inner class InterstitialAdListener(
        private val placementId: String
    ) : AdLoad.Listener, InterstitialAdShowListener {

        override fun onAdLoadSuccess(molocoAd: MolocoAd) {
            logger.d("Interstitial ad loaded for Moloco placement: $placementId")
            listener?.onAdLoaded()
        }

        override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
            logger.e("Interstitial ad load failed for Moloco placement $placementId: ${molocoAdError.description}")
            listener?.onAdError(molocoAdError.toCloudXError())
        }

        override fun onAdShowSuccess(molocoAd: MolocoAd) {
            logger.d("Interstitial ad displayed for Moloco placement: $placementId")
            // A successful show is reported as both displayed and impression, in that order.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdShowFailed(molocoAdError: com.moloco.sdk.publisher.MolocoAdError) {
            logger.e("Interstitial ad show failed for Moloco placement $placementId: ${molocoAdError.description}")
            // isShowAdError marks this as a show-phase error, setting it apart from load errors
            // that use the same conversion.
            listener?.onAdError(molocoAdError.toCloudXError(isShowAdError = true))
        }

        override fun onAdClicked(molocoAd: MolocoAd) {
            logger.d("Interstitial ad clicked for Moloco placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onAdHidden(molocoAd: MolocoAd) {
            logger.d("Interstitial ad hidden for Moloco placement: $placementId")
            listener?.onAdHidden()
        }

    }

}
