// Stand-in for the Mintegral (MBridge) SDK: the members the CloudX Mintegral adapter calls.
// Initialization needs an app id and key; ads load from the bid markup the adapter hands in (the ad
// server's JSON: network, placementId, format) and report to the listener they are given.
package com.mbridge.msdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mbridge.msdk.out.SDKInitStatusListener

/** Debug switch. */
object MBridgeConstans {
    @JvmField
    var DEBUG: Boolean = false
}

/** The SDK: start-up state and privacy flags. */
class MBridgeSDK internal constructor() {
    enum class PLUGIN_LOAD_STATUS { INITIAL, INITIALIZING, COMPLETED }

    @Volatile
    var status: PLUGIN_LOAD_STATUS = PLUGIN_LOAD_STATUS.INITIAL
        private set
    /** The bid id of every bid markup a handler was given to load, in order. */
    internal val loadedBids: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** The app id of the last successful init. */
    @Volatile
    internal var appId: String? = null
    @Volatile
    internal var consentStatus: Int? = null
    @Volatile
    internal var doNotTrack: Boolean? = null

    fun getMBConfigurationMap(appId: String, appKey: String): Map<String, String> =
        mapOf("appId" to appId, "appKey" to appKey)

    fun init(config: Map<String, String>, context: Context, listener: SDKInitStatusListener?) {
        status = PLUGIN_LOAD_STATUS.INITIALIZING
        Handler(Looper.getMainLooper()).post {
            if (config["appId"].isNullOrEmpty() || config["appKey"].isNullOrEmpty()) {
                status = PLUGIN_LOAD_STATUS.INITIAL
                listener?.onInitFail("EXCEPTION_APP_ID_EMPTY")
            } else {
                appId = config["appId"]
                status = PLUGIN_LOAD_STATUS.COMPLETED
                listener?.onInitSuccess()
            }
        }
    }

    fun setConsentStatus(context: Context, status: Int) { consentStatus = status }

    fun setConsentStatus(context: Context) { consentStatus = null }

    fun setDoNotTrackStatus(context: Context, status: Boolean) { doNotTrack = status }
}
