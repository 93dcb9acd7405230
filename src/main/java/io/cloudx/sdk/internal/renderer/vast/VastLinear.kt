package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/**
 * Parsed contents of a VAST <Linear> element.
 */
internal data class VastLinear(
    val duration: Duration?,
    val skipOffset: VastSkipOffset?,
    val mediaFiles: List<VastMediaFile>,
    val trackingEvents: Map<VastTrackingEvent, List<String>>,
    val progressEvents: List<VastProgressEvent>,
    val clickThroughUrl: String?,
    val clickTrackingUrls: List<String>
)
