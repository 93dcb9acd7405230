package io.cloudx.sdk.internal.renderer.mraid

/** Receives the MRAID actions that [MraidBridge] parsed from the page's bridge messages. */
internal interface MraidBridgeHandler {
    fun onOpen(url: String)
    fun onClose()
    fun onUnload()
    fun onSetOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String)
    fun onUnsupportedFeature(feature: String)
    fun onContentError(mediaType: String, src: String, error: String)
}
