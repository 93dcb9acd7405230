package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError

/** Adapts one Meta banner or MREC view, loaded from the bid markup, to the CloudX ad view contract. */
internal class MetaAdViewAdapter(
    private val context: Context,
    private val extras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXAdViewAdapter() {

    private var adView: AdView? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = getMetaPlacementId(extras)
        if (placementId.isNullOrEmpty()) {
            logger.e("Meta placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Meta placement ID is null or empty")
            )
            return
        }
        logger.d("Loading $adViewSize ad for Meta placement: $placementId")
        val size = if (adViewSize == CloudXAdViewSize.MREC) AdSize.RECTANGLE_HEIGHT_250 else AdSize.BANNER_HEIGHT_50
        val view = AdView(context, placementId, size)
        adView = view
        view.loadAd(
            view.buildLoadAdConfig()
                .withAdListener(createListener(placementId))
                .withBid(adm)
                .build()
        )
    }

    override fun destroy() {
        logger.d("Destroying $adViewSize ad for Meta placement: ${getMetaPlacementId(extras)}")
        adView?.destroy()
        adView = null
        listener = null
    }

    private fun createListener(placementId: String) = object : AdListener {
        override fun onError(ad: Ad?, error: AdError?) {
            logger.e("Banner ad error for Meta placement $placementId: ${error?.errorMessage} (${error?.errorCode})")
            listener?.onAdError(error.toCloudXError())
        }

        override fun onAdLoaded(ad: Ad?) {
            logger.d("Banner ad loaded for Meta placement: $placementId")
            val view = adView
            if (view != null) listener?.onAdLoaded(view) else {
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE.toCloudXError("Meta banner loaded but its view is gone")
                )
            }
        }

        override fun onAdClicked(ad: Ad?) {
            listener?.onAdClicked()
        }

        override fun onLoggingImpression(ad: Ad?) {
            // Meta gives no separate display callback, so the impression signals both.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }
    }
}
