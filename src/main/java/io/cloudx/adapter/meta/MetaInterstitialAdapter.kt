package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

/** Adapts one Meta interstitial, loaded from the bid markup, to the CloudX interstitial contract. */
internal class MetaInterstitialAdapter(
    private val context: Context,
    private val extras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXInterstitialAdapter() {

    private var ad: InterstitialAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = getMetaPlacementId(extras)
        if (placementId.isNullOrEmpty()) {
            logger.e("Meta placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Meta placement ID is null or empty")
            )
            return
        }
        logger.d("Loading interstitial ad for Meta placement: $placementId")
        val interstitial = InterstitialAd(context, placementId)
        ad = interstitial
        interstitial.loadAd(
            interstitial.buildLoadAdConfig()
                .withAdListener(createListener(placementId))
                .withBid(adm)
                .build()
        )
    }

    override fun show(params: CloudXAdapterShowParams) {
        val interstitial = ad
        if (interstitial == null || !interstitial.isAdLoaded) {
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial ad is not loaded"))
            return
        }
        if (interstitial.isAdInvalidated) {
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("Interstitial ad is invalidated"))
            return
        }
        logger.d("Showing interstitial ad for Meta placement: ${interstitial.placementId}")
        interstitial.show()
    }

    override fun isAdReady(): Boolean {
        val interstitial = ad
        return interstitial != null && interstitial.isAdLoaded && !interstitial.isAdInvalidated
    }

    override fun destroy() {
        logger.d("Destroying interstitial ad for Meta placement: ${getMetaPlacementId(extras)}")
        ad?.destroy()
        ad = null
        listener = null
    }

    private fun createListener(placementId: String) = object : InterstitialAdListener {
        override fun onError(ad: Ad?, error: AdError?) {
            logger.e("Interstitial ad error for Meta placement $placementId: ${error?.errorMessage} (${error?.errorCode})")
            listener?.onAdError(error.toCloudXError())
        }

        override fun onAdLoaded(ad: Ad?) {
            logger.d("Interstitial ad loaded for Meta placement: $placementId")
            listener?.onAdLoaded()
        }

        override fun onAdClicked(ad: Ad?) {
            listener?.onAdClicked()
        }

        override fun onLoggingImpression(ad: Ad?) {
            listener?.onAdImpression()
        }

        override fun onInterstitialDisplayed(ad: Ad?) {
            listener?.onAdDisplayed()
        }

        override fun onInterstitialDismissed(ad: Ad?) {
            listener?.onAdHidden()
        }
    }
}
