/*
 * Bridges CloudX banner requests to Unity Ads banners: load checks that the Unity Ads SDK is
 * initialized and that a placement ID is present, maps the requested size, builds a
 * BannerConfiguration carrying the markup, mediation info and a show listener, and calls
 * BannerAd.load. On success the load listener stores the banner, attaches an expiry hook and posts
 * onAdLoaded to the main thread. destroy, the expiry hook and that post share bannerAd and the
 * destroyed flag, which decide whether a late result still reaches the listener.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.unity3d.ads.BannerAd
import com.unity3d.ads.BannerConfiguration
import com.unity3d.ads.BannerShowListener
import com.unity3d.ads.BannerSize
import com.unity3d.ads.LoadListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.atomic.AtomicBoolean

class UnityAdsAdViewAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String,
) : CloudXAdViewAdapter() {

    /**
     * Banner from the latest successful load, or null after destroy or expiry; the main-thread
     * post compares against it by identity to drop a banner that has since been replaced or
     * cleared.
     */
    private var bannerAd: BannerAd? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Reset at the start of every load and set by destroy; it is read both when a banner arrives
     * and again inside the main-thread post, so a destroy between those two points still
     * suppresses onAdLoaded.
     */
    private val destroyed = AtomicBoolean(false)

    /**
     * Every load tags its configuration with the "cloudx" mediator name, the host SDK version
     * passed in and this adapter's AdapterVersion constant.
     */
    private fun mediationInfo(): MediationInfo = MediationInfo(
        mediatorName = "cloudx",
        mediatorVersion = sdkVersion,
        adapterVersion = AdapterVersion
    )

    override fun destroy() {
        val placementId = serverExtras.getUnityAdsPlacementId()
        logger.d("Destroying banner ad for Unity Ads placement: $placementId")
        destroyed.set(true)
        bannerAd = null
        listener = null
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // Clearing the flag lets the same adapter load again after a destroy.
        destroyed.set(false)
        if (!UnityAds.isInitialized) {
            logger.e("Unity Ads SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    message = "Unity Ads SDK not initialized"
                )
            )
            // Returning here means BannerAd.load is never called, so the listener gets only this
            // error and no later callbacks.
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
            return
        }

        logger.d("Loading banner ad for Unity Ads placement: $placementId")
        // standard becomes 320x50 and MREC becomes 300x250; any other size is passed through, so a
        // size with w = 728 and h = 90 becomes BannerSize(728, 90).
        val size = when (adViewSize) {
            CloudXAdViewSize.standard -> BannerSize(320, 50)
            CloudXAdViewSize.MREC -> BannerSize(300, 250)
            else -> BannerSize(adViewSize.w, adViewSize.h)
        }
        val showListener = object : BannerShowListener {
            override fun onImpression(bannerAd: BannerAd) {
                logger.d("Banner ad shown for Unity Ads placement: $placementId")
                // A Unity Ads impression is reported to CloudX as two events, displayed first and
                // then impression.
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onFailedToShow(
                bannerAd: BannerAd,
                error: UnityAdsError
            ) {
                logger.e("Banner ad failed to show for Unity Ads placement $placementId: ${error.message}")
                listener?.onAdError(error.toCloudXError())
            }

            override fun onClicked(bannerAd: BannerAd) {
                logger.d("Banner ad clicked for Unity Ads placement: $placementId")
                listener?.onAdClicked()
            }
        }

        val configs = BannerConfiguration.Builder(
            placementId = placementId,
            bannerSize = size,
            showListener = showListener
        ).withAdMarkup(adm)
            .withMediationInfo(mediationInfo())
            .build()

        val loadListener = object : LoadListener<BannerAd> {
            override fun onAdLoaded(unityAd: BannerAd?, error: UnityAdsError?) {
                // A null ad or a non-null error counts as a failure; when the ad is null but no
                // error is given, an internal error with a generic message is reported instead.
                if (unityAd == null || error != null) {
                    logger.e("Banner ad failed to load for Unity Ads placement $placementId: ${error?.message}")
                    listener?.onAdError(error?.toCloudXError()
                        ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                            message = "[Unity Ads] Unknown load error"
                        )
                    )
                    return
                }

                logger.d("Banner ad loaded for Unity Ads placement: $placementId")
                // Checked before storing the banner so that a result arriving after destroy
                // neither sets bannerAd nor reaches a listener.
                if (destroyed.get()) {
                    logger.d("Ignoring loaded banner after adapter destroy for Unity Ads placement: $placementId")
                    return
                }
                bannerAd = unityAd
                // Expiry clears bannerAd; if it fires before the posted block runs, the identity
                // check fails and onAdLoaded is not sent.
                unityAd.onAdExpired = {
                    logger.d("Banner ad expired for Unity Ads placement: $placementId")
                    bannerAd = null
                }
                // Report on the main thread, only if this banner is still the current one
                mainHandler.post {
                    if (!destroyed.get() && bannerAd === unityAd) {
                        listener?.onAdLoaded(unityAd.view)
                    }
                }
            }
        }
        // The result arrives only through loadListener; load itself returns at once.
        BannerAd.load(configs, loadListener)
    }

}
