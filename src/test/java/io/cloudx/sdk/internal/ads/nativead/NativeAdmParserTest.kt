/*
 * Calls CloudXRendererNativeAdapter.parseAndValidateAdm directly on native markup built by adm().
 * Two cases fail with IllegalStateException: markup with no renderable asset, which has no cause,
 * and malformed JSON, which carries the parse error as its cause. The third test checks which
 * field each typed asset fills.
 */
package io.cloudx.sdk.internal.ads.nativead

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The renderer's native markup check: what a CloudX native bid must carry to be rendered. */
@RunWith(RobolectricTestRunner::class)
class NativeAdmParserTest {

    /**
     * Every markup built here has the same link URL, which is what linkUrl is compared with below.
     */
    private fun adm(vararg assets: String) =
        """{"native":{"ver":"1.2","assets":[${assets.joinToString(",")}],"link":{"url":"https://example.test/click"}}}"""

    @Test
    fun markupWithOnlyAnIconAndAdvertiserHasNothingToRender() {
        val onlyIcon = adm(
            """{"id":2,"img":{"type":1,"url":"https://example.test/icon.png"}}""",
            """{"id":6,"data":{"type":1,"value":"Advertiser"}}""",
        )
        // The markup is valid JSON with two assets, but neither one counts as renderable.
        val error = assertThrows(IllegalStateException::class.java) {
            CloudXRendererNativeAdapter.parseAndValidateAdm(onlyIcon)
        }
        // No cause: reported as a missing renderable asset, not a parse failure.
        assertNull(error.cause)
    }

    @Test
    fun malformedMarkupFailsWithTheParseErrorAsCause() {
        // The input is malformed JSON, so the thrown exception carries the parse error as its
        // cause.
        val error = assertThrows(IllegalStateException::class.java) {
            CloudXRendererNativeAdapter.parseAndValidateAdm("{not json")
        }
        assertNotNull(error.cause)
    }

    @Test
    fun aCallToActionAloneIsEnoughAndTypedAssetsLandInTheirFields() {
        val assets = CloudXRendererNativeAdapter.parseAndValidateAdm(
            adm(
                """{"id":5,"data":{"type":12,"value":"Install"}}""",
                """{"id":3,"img":{"type":3,"url":"https://example.test/main.png"}}""",
                """{"id":7,"img":{"url":"https://example.test/untyped.png"}}""",
            ),
        )
        assertEquals("Install", assets.callToAction)
        assertEquals("https://example.test/main.png", assets.mainImageUrl)
        // The untyped image is not taken as the icon, and it does not replace the typed main image
        // either.
        assertNull(assets.iconUrl)
        assertNull(assets.title)
        assertEquals("https://example.test/click", assets.linkUrl)
    }
}
