/*
 * Supplies the Mintegral buyer token for a bid request. The CloudX ad format is mapped to a
 * Mintegral bid filter ad type, and the token for that type is requested from `BidManager`. The
 * result goes back through the params listener, either as a Bundle holding the token or as a
 * failure.
 */
package io.cloudx.adapter.mintegral

import android.os.Bundle
import androidx.annotation.Keep
import com.mbridge.msdk.mbbid.out.BidConstants
import com.mbridge.msdk.mbbid.out.BidManager
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.toCloudXError

private const val EXTRA_BID_TOKEN = "bid_token"

/**
 * Maps a CloudX ad format to Mintegral's bid filter ad type.
 */
internal fun CloudXAdFormat.toMintegralBidAdType(): String =
    when (name) {
        // Formats are compared by name. APP_OPEN maps to the splash type, and any format not
        // listed falls back to the banner type.
        CloudXAdFormat.APP_OPEN.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_SPLASH
        CloudXAdFormat.INTERSTITIAL.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_INTERSTITIAL_VIDEO
        CloudXAdFormat.REWARDED.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_REWARD_VIDEO
        // MREC uses the banner ad type.
        CloudXAdFormat.BANNER.name, CloudXAdFormat.MREC.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_BANNER
        CloudXAdFormat.NATIVE.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_NATIVE
        else -> BidConstants.BID_FILTER_VALUE_AD_TYPE_BANNER
    }

@Keep
internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    /** Hands the Mintegral buyer token for the request's ad type on under [EXTRA_BID_TOKEN]. */
    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val adType = params.adFormat.toMintegralBidAdType()
        params.logger.d("Requesting Mintegral bid token for ad type: $adType")
        // The filter map holds only the ad type; for example, an INTERSTITIAL request asks for the
        // interstitial-video token.
        val token = BidManager.getBuyerUid(params.context, mapOf(BidConstants.BID_FILTER_KEY_AD_TYPE to adType))
        // Each request calls exactly one listener method: a missing or empty token reports
        // ADAPTER_INTERNAL_ERROR and provides no extras.
        if (token.isNullOrEmpty()) {
            params.logger.e("Mintegral bid token is null or empty")
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Mintegral bid token is null or empty")
            )
            return
        }
        params.listener.onExtrasProvided(Bundle().apply { putString(EXTRA_BID_TOKEN, token) })
    }
}
