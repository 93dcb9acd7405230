// Stand-in for the Mintegral SDK's bidding entry points, as the CloudX Mintegral adapter uses them:
// the ad-type filter values, and the buyer token a bid request carries (null until the SDK is
// initialized).
package com.mbridge.msdk.mbbid.out

import android.content.Context
import android.util.Base64
import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.out.MBridgeSDKFactory
import java.util.UUID
import org.json.JSONObject

object BidConstants {
    const val BID_FILTER_KEY_AD_TYPE = "ad_type"
    const val BID_FILTER_VALUE_AD_TYPE_SPLASH = "splash"
    const val BID_FILTER_VALUE_AD_TYPE_INTERSTITIAL_VIDEO = "interstitial_video"
    const val BID_FILTER_VALUE_AD_TYPE_REWARD_VIDEO = "reward_video"
    const val BID_FILTER_VALUE_AD_TYPE_BANNER = "banner"
    const val BID_FILTER_VALUE_AD_TYPE_NATIVE = "native"
}

object BidManager {
    /** A token naming the app and the [filter]'s ad type, or null before a successful init. */
    @JvmStatic
    fun getBuyerUid(context: Context, filter: Map<String, String>): String? {
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        val appId = sdk.appId
        if (sdk.status != MBridgeSDK.PLUGIN_LOAD_STATUS.COMPLETED || appId == null) return null
        val token = JSONObject()
            .put("appId", appId)
            .put("adType", filter[BidConstants.BID_FILTER_KEY_AD_TYPE].orEmpty())
            .put("nonce", UUID.randomUUID().toString())
        return Base64.encodeToString(token.toString().toByteArray(), Base64.NO_WRAP)
    }
}
