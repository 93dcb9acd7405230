/*
 * Bridges CloudX full-screen interstitials to Unity Ads: load checks SDK initialization and the
 * placement ID, then requests an InterstitialAd with the markup and mediation info and keeps it on
 * success. isAdReady and show both depend on that stored ad, which the expiry hook and destroy
 * clear. show forwards the Unity Ads show callbacks as CloudX displayed, impression, click, error
 * and hidden events. Callbacks that arrive after destroy reach a null listener and are dropped by
 * the safe calls.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle

import com.unity3d.ads.InterstitialAd
import com.unity3d.ads.InterstitialShowListener
import com.unity3d.ads.LoadConfiguration
import com.unity3d.ads.LoadListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.ShowConfiguration
import com.unity3d.ads.ShowFinishState
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

internal class UnityAdsInterstitialAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String,
) : CloudXInterstitialAdapter() {

    /**
     * Loaded ad waiting to be shown; null means none was loaded, it expired, or the adapter was
     * destroyed.
     */
    private var interstitialAd: InterstitialAd? = null

    private fun mediationInfo(): MediationInfo = MediationInfo(
        mediatorName = "cloudx",
        mediatorVersion = sdkVersion,
        adapterVersion = AdapterVersion
    )

    override fun destroy() {
        logger.d("Destroying interstitial ad")
        interstitialAd = null
        listener = null
    }

    /**
     * Readiness depends only on whether an ad is stored, so an expired ad reports false once the
     * expiry hook has run.
     */
    override fun isAdReady(): Boolean = interstitialAd != null

    override fun load(params: CloudXAdapterLoadParams) {

        if (!UnityAds.isInitialized) {
            logger.e("Unity Ads SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    message = "Unity Ads SDK not initialized"

                )
            )
            // Returning before the load call means the listener gets this error and nothing else
            // for this request.
            return
        }

        val placementId = serverExtras.getUnityAdsPlacementId()
        if (placementId.isNullOrEmpty()) {
            logger.e("Unity Ads placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    message = "Unity Ads placement ID is null or empty"
                )
            )
            // A null or empty placement ID is rejected the same way, before any request reaches
            // Unity Ads.
            return
        }

        logger.d("Loading interstitial ad for Unity Ads placement: $placementId")

        val configuration = LoadConfiguration.Builder(placementId)
            .withAdMarkup(adm)
            .withMediationInfo(mediationInfo())
            .build()
        InterstitialAd.load(configuration, object : LoadListener<InterstitialAd> {
            override fun onAdLoaded(unityAd: InterstitialAd?, error: UnityAdsError?) {
                // Either a null ad or a non-null error is a failure; with no error object, a
                // generic internal error is reported.
                if (unityAd == null || error != null) {
                    logger.e("Interstitial ad failed to load for Unity Ads placement $placementId: ${error?.message}")
                    listener?.onAdError(error?.toCloudXError()
                        ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                            message = "[Unity Ads] Unknown load error"
                        )
                    )
                    return
                }

                logger.d("Interstitial ad loaded for Unity Ads placement: $placementId")
                interstitialAd = unityAd
                // Expiry clears the stored ad, so a later isAdReady returns false and show reports
                // not ready.
                unityAd.onAdExpired = {
                    logger.d("Interstitial ad expired for Unity Ads placement: $placementId")
                    interstitialAd = null
                }
                // Unlike the banner adapter, the loaded event is sent directly from the load
                // callback and is not posted to the main thread.
                listener?.onAdLoaded()
            }
        })
    }

    override fun show(params: CloudXAdapterShowParams) {
        // Reading the field into a local value keeps the null check and the show call on the same
        // ad, even if the expiry hook clears the field in between.
        val ad = interstitialAd
        if (ad == null) {
            logger.w("Interstitial ad not ready to show")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    message = "Interstitial ad is not loaded or ready to play"
                )
            )
            return
        }

        logger.d("Showing interstitial ad")
        // An empty builder gives the SDK's default show settings.
        val config = ShowConfiguration.Builder().build()
        ad.show(
            activity = params.activity,
            showConfiguration = config,
            showListener = object : InterstitialShowListener {
                // The start of playback is reported as both displayed and impression, in that
                // order.
                override fun onStarted(unityAd: InterstitialAd) {
                    logger.d("Interstitial ad shown")
                    listener?.onAdDisplayed()
                    listener?.onAdImpression()
                }

                override fun onFailed(
                    unityAd: InterstitialAd,
                    error: UnityAdsError
                ) {
                    logger.e("Interstitial ad failed to show: ${error.message}")
                    listener?.onAdError(error = error.toCloudXError())
                }

                override fun onClicked(unityAd: InterstitialAd) {
                    logger.d("Interstitial ad clicked")
                    listener?.onAdClicked()
                }

                // Every finish state is treated as hidden; the state is only logged and does not
                // change which event is sent.
                override fun onCompleted(
                    unityAd: InterstitialAd,
                    state: ShowFinishState
                ) {
                    logger.d("Interstitial ad hidden, state: $state")
                    listener?.onAdHidden()
                }
            }
        )
    }
}
