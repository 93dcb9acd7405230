package io.cloudx.sdk

/**
 * Besides destroy(ad), which cleans up a single ad's assets, this also inherits the members of
 * CloudXDestroyable.
 */
interface CloudXNativeAdLoader : CloudXDestroyable {

    /**
     * Both listeners are nullable and may be left unset.
     */
    var nativeAdListener: CloudXNativeAdListener?
    var revenueListener: CloudXAdRevenueListener?

    /**
     * Set custom data associated with the ad.
     */
    fun setCustomData(customData: String?)

    /**
     * This is optional setting.
     */
    fun setPlacement(placement: String?)

    /**
     * Any key is accepted and the value may be null.
     */
    fun setExtraParameter(key: String, value: Any?)

    /**
     * Same shape as setExtraParameter but stored as a separate local parameter.
     */
    fun setLocalExtraParameter(key: String, value: Any?)

    /**
     * Loads an ad without a view.
     */
    fun loadAd()

    /**
     * Loads an ad into the given view.
     */
    fun loadAd(adView: CloudXNativeAdView)

    //--- Video/NativeAd Settings ------------------------------------------------------------------

    /**
     * Whether start video unmuted. If `true`, video should start unmuted, otherwise start muted.
     */
    var isStartVideoUnmuted:Boolean

    /**
     * Whether full-screen video is to be disabled.
     */
    var isVideoFullScreenDisabled:Boolean

    /**
     * Whether media control should be hidden.
     */
    var isVideoMediaControlsHidden:Boolean

    /**
     * Renders the given ad into the given [CloudXNativeAdView].
     */
    fun render(adView: CloudXNativeAdView, ad: CloudXAd)

    /**
     * Cleans up assets that [ad] refers to.
     */
    fun destroy(ad: CloudXAd)
}
