/*
 * Builds the MRAID bridge script for an ad web view by filling a JavaScript template with
 * placement, screen, advertising and app values. Each call reads the current screen size and
 * package name and packs every input into a key. When the key matches the stored one, it returns
 * the earlier output; otherwise it renders the template and stores the new result. The single
 * stored entry sits in the companion object, so all builder instances share it.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.renderer.renderJsTemplate
import io.cloudx.sdk.internal.renderer.toJavaScriptPlaceholderValue
import io.cloudx.sdk.internal.screen.ScreenInfoProvider

internal class MraidJavaScriptBuilder(
    private val context: Context,
    private val screenInfoProvider: ScreenInfoProvider = ScreenInfoProvider.instance(context),
    private val appInfoProvider: AppInfoProvider = AppInfoProvider.instance(context),
) {
    /**
     * rendererDebug defaults to true whenever the logcat level is anything other than NONE.
     */
    fun build(
        placementType: MraidPlacementType,
        supportsInlineVideo: Boolean,
        advertisingId: String,
        lat: Boolean,
        template: String = MraidJavaScriptAsset.load(context),
        rendererDebug: Boolean = LogcatHandler.minLevel != CloudXLogLevel.NONE,
    ): String {
        val screenInfo = screenInfoProvider.getScreenInfo()
        val appId = appInfoProvider.effectivePackageName()
        val renderKey = RenderKey(
            placementType = placementType,
            supportsInlineVideo = supportsInlineVideo,
            screenWidth = screenInfo.widthDp,
            screenHeight = screenInfo.heightDp,
            advertisingId = advertisingId,
            limitedTracking = lat,
            rendererDebug = rendererDebug,
            appId = appId,
        )
        // Reuse the last render when all inputs are unchanged.
        cachedRender?.takeIf { it.first == renderKey }?.let { return it.second }

        // String values pass through toJavaScriptPlaceholderValue, while booleans and ints go in
        // as plain toString text (a width of 360 becomes 360). MAX_WIDTH and MAX_HEIGHT reuse the
        // full screen size.
        val rendered = renderJsTemplate(
            template,
            mapOf(
                "SDK_VERSION" to "4.13.0".toJavaScriptPlaceholderValue(),
                "BRIDGE_NAME" to "CloudXMRAIDBridge",
                "IFA" to advertisingId.toJavaScriptPlaceholderValue(),
                "LIMIT_AD_TRACKING" to lat.toString(),
                "PLACEMENT_TYPE" to placementType.value.toJavaScriptPlaceholderValue(),
                "SCREEN_WIDTH" to screenInfo.widthDp.toString(),
                "SCREEN_HEIGHT" to screenInfo.heightDp.toString(),
                "MAX_WIDTH" to screenInfo.widthDp.toString(),
                "MAX_HEIGHT" to screenInfo.heightDp.toString(),
                "SUPPORTS_INLINE_VIDEO" to supportsInlineVideo.toString(),
                "RENDERER_DEBUG" to rendererDebug.toString(),
                "APP_ID" to appId.toJavaScriptPlaceholderValue(),
            ),
        )
        // Only one entry is kept, so switching between two sets of inputs renders again on each
        // switch.
        cachedRender = renderKey to rendered
        return rendered
    }

    /**
     * Data-class equality compares all eight fields, and the cache check relies on that.
     */
    private data class RenderKey(
        val placementType: MraidPlacementType,
        val supportsInlineVideo: Boolean,
        val screenWidth: Int,
        val screenHeight: Int,
        val advertisingId: String,
        val limitedTracking: Boolean,
        val rendererDebug: Boolean,
        val appId: String,
    )

    companion object {
        /**
         * Volatile makes a newly stored pair visible to other threads that call build.
         */
        @Volatile
        private var cachedRender: Pair<RenderKey, String>? = null
    }
}
