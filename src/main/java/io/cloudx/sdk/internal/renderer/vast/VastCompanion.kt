package io.cloudx.sdk.internal.renderer.vast

/**
 * Parsed contents of a VAST `<Companion>` element. Width and height are in pixels (0 when not
 * given); at most one resource is used, in the order HTML, iframe, static.
 */
internal data class VastCompanion(
    val widthPx: Int,
    val heightPx: Int,
    val staticResourceUrl: String?,
    val staticResourceMimeType: String?,
    val htmlResource: String?,
    val iframeResourceUrl: String?,
    val altText: String?,
    val clickThroughUrl: String?,
    val clickTrackingUrls: List<String>,
    val trackingEvents: Map<VastTrackingEvent, List<String>>,
)
