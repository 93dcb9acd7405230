package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaCache

/**
 * One-time module wiring: prepare OMID and clear orphaned VAST media-cache files.
 */
object CloudXRendererInitializer : CloudXAdapterInitializer() {
    /**
     * Initialization reads the OMID script and sweeps cache files, so it is asked to run off the
     * main thread.
     */
    override val initThreadRequirement = CloudXAdapterThreadRequirement.BACKGROUND

    override fun initialize(params: CloudXAdapterInitParams) {
        // Prepare the OMID script once up-front.
        OmidManager.instance(params.context).omidJavaScript()
        // Remove VAST media files left behind by a prior run.
        VastMediaCache.forContext(params.context).sweepOrphans()
        CXLogger.i("CloudX-DSP Initializer", "initialized")
        // Called only after both steps return; if either throws, onInitialized is never sent.
        params.listener.onInitialized()
    }
}
