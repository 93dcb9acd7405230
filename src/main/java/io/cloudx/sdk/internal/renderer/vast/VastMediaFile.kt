/*
 * One media file: URL, MIME type, pixel size, optional bitrate in kbps.
 */
package io.cloudx.sdk.internal.renderer.vast

internal data class VastMediaFile(
    val url: String,
    val mimeType: String,
    val widthPx: Int,
    val heightPx: Int,
    val bitrateKbps: Int?
)
