package io.cloudx.sdk

import android.app.Activity

/**
 * T fixes which listener interface each fullscreen format accepts.
 */
interface CloudXFullscreenAd<T : CloudXFullscreenAdListener> : CloudXDestroyable {
    val isAdReady: Boolean

    var expirationListener: CloudXAdExpirationListener?
    var revenueListener: CloudXAdRevenueListener?
    var listener: T?

    fun setExtraParameter(key: String, value: Any?)

    /**
     * Loads the ad.
     */
    fun load()

    /**
     * Both shorter overloads pass null for the missing placement and custom data.
     */
    fun show(activity: Activity) = show(activity, null, null)

    fun show(activity: Activity, placement: String?) = show(activity, placement, null)

    /**
     * Publisher should call show() for showing ad.
     * @param activity The [Activity] that this ad is being shown from.
     * @param placement A specific positioning of the ad on screen.
     * @param customData Custom data associated with the ad.
     */
    fun show(activity: Activity, placement: String?, customData: String?)
}
