// Part of the Mintegral SDK stand-in: reads the bid markup a handler is given (the ad server's JSON:
// network, bidId, placementId, format, w, h, and for native the ad's texts and image URLs) and checks
// it against the SDK state, the handler's placement and its ad formats.
package com.mbridge.msdk.out

import com.mbridge.msdk.MBridgeSDK
import org.json.JSONObject

/** The markup of a loadable bid, or the error message a load fails with. */
internal class BidMarkup private constructor(val json: JSONObject?, val error: String?) {
    val bidId: String? get() = json?.optString("bidId")?.ifEmpty { null }

    companion object {
        fun read(token: String, placementId: String, vararg formats: String): BidMarkup {
            if (MBridgeSDKFactory.getMBridgeSDK().status != MBridgeSDK.PLUGIN_LOAD_STATUS.COMPLETED) {
                return BidMarkup(null, "init error")
            }
            val markup = try {
                JSONObject(token)
            } catch (e: Exception) {
                return BidMarkup(null, "request parameter is null or unreadable: ${e.message}")
            }
            return when {
                markup.optString("placementId") != placementId ->
                    BidMarkup(null, "EXCEPTION_UNIT_NOT_FOUND: bid is for placement '${markup.optString("placementId")}'")
                markup.optString("format").let { it.isNotEmpty() && it !in formats } ->
                    BidMarkup(null, "EXCEPTION_UNIT_ADTYPE_ERROR")
                else -> BidMarkup(markup, null).also { MBridgeSDKFactory.getMBridgeSDK().loadedBids += markup.optString("bidId") }
            }
        }
    }
}
