/*
 * Fills the VAST video HTML template with the video URL, an optional muted attribute and the JS
 * bridge name, using the cached asset template unless one is passed in.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import io.cloudx.sdk.internal.renderer.renderJsTemplate

internal object VastVideoHtml {

    fun build(
        context: Context,
        videoUrl: String,
        mutedByDefault: Boolean,
        template: String = VastVideoHtmlAsset.load(context),
    ): String = renderJsTemplate(
        template,
        mapOf(
            "VIDEO_URL" to videoUrl,
            "MUTED_ATTRIBUTE" to if (mutedByDefault) "muted" else "",
            "BRIDGE_NAME" to "CloudXVASTBridge",
        ),
    )
}
