package io.cloudx.sdk.internal.renderer.vast

/**
 * Progress `<Tracking>` URLs bound to an offset in the playable video.
 * [urls] holds every `<Tracking>` URL for the associated [VastSkipOffset]. Kept separate from the
 * fixed [VastTrackingEvent] enum because offset-based events are open-ended.
 */
internal data class VastProgressEvent(
    val offset: VastSkipOffset,
    val urls: List<String>,
)
