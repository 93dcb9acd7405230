package io.cloudx.adapter.mintegral

import com.mbridge.msdk.MBridgeSDK

/**
 * Tells the Initializer whether another party (e.g. a foreign mediator) has a Mintegral init in
 * flight, and whether the SDK ended up initialized; null when it cannot tell.
 */
internal interface MintegralForeignInitProbe {
    fun isInitInFlight(sdk: MBridgeSDK): Boolean?
    fun isSdkInited(sdk: MBridgeSDK): Boolean?
}

/** Reads both answers from the SDK's own load status. */
internal class DefaultMintegralForeignInitProbe : MintegralForeignInitProbe {
    /**
     * This implementation never answers null. Any status other than INITIALIZING counts as not in
     * flight.
     */
    override fun isInitInFlight(sdk: MBridgeSDK): Boolean? =
        sdk.status == MBridgeSDK.PLUGIN_LOAD_STATUS.INITIALIZING

    /**
     * Any status other than COMPLETED counts as not initialized, and that includes INITIALIZING.
     */
    override fun isSdkInited(sdk: MBridgeSDK): Boolean? =
        sdk.status == MBridgeSDK.PLUGIN_LOAD_STATUS.COMPLETED
}
