package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.internal.renderer.NoopRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTelemetry

/**
 * Factory for CloudX renderer native ads.
 * Creates [CloudXRendererNativeAdapter] instances for rendering native ads.
 */
internal class CloudXRendererNativeAdapterFactory(
    private val rendererTelemetry: RendererTelemetry = NoopRendererTelemetry,
) : CloudXNativeAdAdapterFactory() {

    /**
     * Creates a [CloudXRendererNativeAdapter] instance from the given params,
     * passing along the server and local extras and this factory's telemetry.
     */
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter {
        // Telemetry comes from the factory, not the params, so every adapter it creates reports to
        // the same sink.
        return CloudXRendererNativeAdapter(
            context = params.context,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
            serverExtras = params.serverExtras,
            localExtras = params.localExtras,
            rendererTelemetry = rendererTelemetry,
        )
    }
}
