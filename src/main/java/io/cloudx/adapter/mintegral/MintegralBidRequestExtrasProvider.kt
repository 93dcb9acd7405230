package io.cloudx.adapter.mintegral

import com.mbridge.msdk.mbbid.out.BidConstants
import io.cloudx.sdk.CloudXAdFormat

private const val EXTRA_BID_TOKEN = "bid_token"

/**
 * Maps a CloudX ad format to Mintegral's bid filter ad type.
 */
internal fun CloudXAdFormat.toMintegralBidAdType(): String =
    when (name) {
        CloudXAdFormat.APP_OPEN.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_SPLASH
        CloudXAdFormat.INTERSTITIAL.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_INTERSTITIAL_VIDEO
        CloudXAdFormat.REWARDED.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_REWARD_VIDEO
        // MREC uses the banner ad type.
        CloudXAdFormat.BANNER.name, CloudXAdFormat.MREC.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_BANNER
        CloudXAdFormat.NATIVE.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_NATIVE
        else -> BidConstants.BID_FILTER_VALUE_AD_TYPE_BANNER
    }
