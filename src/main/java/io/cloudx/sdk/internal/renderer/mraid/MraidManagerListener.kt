package io.cloudx.sdk.internal.renderer.mraid

/** What [MraidManager] tells the ad that owns it about the creative's MRAID calls. */
internal interface MraidManagerListener {
    fun onMraidReady()
    fun onMraidOpenUrl(url: String)
    fun onMraidClose()
    fun onMraidOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String)
    fun onMraidContentError(mediaType: String, src: String, error: String)
}
