package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.NoopRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTelemetry

/**
 * A native adapter for the CloudX renderer format.
 * Parses the bid's adm JSON into native assets (title, body, advertiser,
 * CTA, rating, icon, main image, link) and hands them to the listener as a
 * [CloudXRendererNativeAd].
 */
internal class CloudXRendererNativeAdapter(
    private val context: Context,
    adm: String,
    listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    private val serverExtras: Bundle? = null,
    private val localExtras: Map<String, Any?> = emptyMap(),
    private val rendererTelemetry: RendererTelemetry = NoopRendererTelemetry,
) : CloudXNativeAdAdapter() {

    /**
     * Written in load and cleared in destroy, which may run on different threads, so reads must
     * see the latest value.
     */
    @Volatile
    private var nativeAd: CloudXRendererNativeAd? = null

    /**
     * Nulled by destroy so a late load becomes a no-op and the adapter stops holding the caller's
     * listener.
     */
    @Volatile
    private var listener: CloudXNativeAdAdapterListener? = listener

    // Parsed and validated once at construction; throws when the adm is malformed
    // or carries nothing renderable.
    private val assets: NativeAdmAssets = parseAndValidate(adm)

    // Media is skipped when the server extras mark this ad as a native banner.
    private val skipMedia: Boolean = shouldSkipMedia(serverExtras)

    override fun load(params: CloudXAdapterLoadParams) {
        // After destroy the listener is null and load returns without creating an ad or calling
        // back.
        val listener = this.listener ?: return
        val ad = CloudXRendererNativeAd(
            context,
            assets,
            ExternalLinkHandlerImpl(context),
            // Impression and click are forwarded to the adapter listener.
            { listener.onAdImpression() },
            { listener.onAdClicked() },
            logger,
            rendererTelemetry,
            skipMedia,
        )
        // Stored before notifying so a destroy triggered from inside onNativeAdLoaded still finds
        // and destroys this ad.
        nativeAd = ad
        listener.onNativeAdLoaded(ad)
    }

    override fun destroy() {
        // The ad is destroyed before the references are dropped so its resources are released.
        nativeAd?.destroy()
        nativeAd = null
        listener = null
    }

    /**
     * Reads the `"is_native_banner"` flag from [serverExtras]; absent extras or flag mean media is not skipped.
     */
    private fun shouldSkipMedia(serverExtras: Bundle?): Boolean =
        serverExtras?.getBoolean("is_native_banner", false) == true

    private fun parseAndValidate(adm: String): NativeAdmAssets = try {
        parseAndValidateAdm(adm)
    } catch (e: IllegalStateException) {
        logger.e(e.message ?: "CloudX native bid adm validation failed", e)
        // Only the malformed-adm path wraps a cause; the no-renderable-asset path calls error()
        // without one, so the cause tells the two apart.
        val reason = if (e.cause != null) "parse_failure" else "no_renderable_asset"
        rendererTelemetry.track("renderer_native_parse_error", reason)
        // Rethrown so construction fails and no adapter exists for an unusable adm.
        throw e
    }

    companion object {
        /**
         * Parses the bid's adm and checks that it has at least one renderable field (title, body, main image,
         * or CTA). Throws [IllegalStateException] when the adm is malformed (with the parse error as cause) or
         * when nothing renderable is present (without a cause).
         */
        fun parseAndValidateAdm(adm: String): NativeAdmAssets {
            val assets = try {
                NativeAdmParser.parse(adm)
            } catch (e: Exception) {
                // Any parser failure, JSONException or otherwise, is converted so callers handle a
                // single exception type.
                throw IllegalStateException("CloudX native bid adm is malformed: ${e.message}", e)
            }

            // Advertiser, rating, icon and link alone do not count; an ad with only an icon is
            // rejected.
            val hasRenderableField = !assets.title.isNullOrBlank() ||
                !assets.body.isNullOrBlank() ||
                !assets.mainImageUrl.isNullOrBlank() ||
                !assets.callToAction.isNullOrBlank()
            if (!hasRenderableField) {
                // A native bid with no title, body, main image, or CTA cannot render content.
                error("CloudX native bid carries no renderable asset (no title, body, main image, or CTA)")
            }
            return assets
        }
    }
}
