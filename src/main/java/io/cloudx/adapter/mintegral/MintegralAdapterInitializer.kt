/*
 * Treats Mintegral as ready when the initializer flag is set or the SDK status is COMPLETED; any
 * exception while reading the status counts as not ready.
 */
package io.cloudx.adapter.mintegral

import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.out.MBridgeSDKFactory

internal fun isMintegralSdkInitialized() =
    Initializer.initialized.get() || mbridgeStatusCompleted()

internal fun mbridgeStatusCompleted(sdk: MBridgeSDK? = null) = try {
    (sdk
        ?: MBridgeSDKFactory.getMBridgeSDK()).status == MBridgeSDK.PLUGIN_LOAD_STATUS.COMPLETED
} catch (e: Throwable) {
    false
}
