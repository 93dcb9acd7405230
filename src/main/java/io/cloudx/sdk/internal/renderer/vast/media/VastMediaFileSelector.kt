package io.cloudx.sdk.internal.renderer.vast.media

import io.cloudx.sdk.internal.connectioninfo.ConnectionType
import io.cloudx.sdk.internal.renderer.vast.VastMediaFile
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.math.abs

/**
 * Picks the single "best" VAST [VastMediaFile] for the current device, deterministically,
 * using a multi-key comparator with [minWithOrNull].
 *
 * Comparator priority (first key wins):
 *   1. MIME type: MP4 first, WebM second, others last.
 *   2. |file.widthPx * file.heightPx - screenWidth * screenHeight| (smaller delta wins; files with
 *      no parsed dimensions are pushed to the end via Long.MAX_VALUE delta).
 *   3. |file.bitrateKbps - targetBitrateKbps| (closer to the device-target bitrate wins; files with
 *      no parsed bitrate are pushed to the end via Int.MAX_VALUE delta).
 *   4. Tie-breaker: raw URL string (alphabetical, stable).
 *
 * Files whose URL fails to parse via [toHttpUrlOrNull] are excluded entirely.
 */
internal object VastMediaFileSelector {

    /**
     * Used when the connection type is null or Unknown, and as the default target in select, so
     * both paths share one middle value.
     */
    const val DEFAULT_TARGET_BITRATE_KBPS = 1200

    /** Map a [ConnectionType] to a target bitrate (kbps). */
    fun bitrateForConnection(type: ConnectionType?): Int = when (type) {
        null, ConnectionType.Unknown -> DEFAULT_TARGET_BITRATE_KBPS
        // An unknown mobile generation gets the lowest tier, the same as 2G and 3G.
        ConnectionType.Mobile2g, ConnectionType.Mobile3g, ConnectionType.MobileUnknown -> 700
        ConnectionType.Mobile4g -> 1500
        ConnectionType.Mobile5g -> 1500
        ConnectionType.WIFI, ConnectionType.Ethernet -> 2500
    }

    /**
     * Pick the best media file. Returns null if [mediaFiles] is empty / all files are unparseable.
     */
    fun select(
        mediaFiles: List<VastMediaFile>,
        screenWidthPx: Int,
        screenHeightPx: Int,
        targetBitrateKbps: Int = DEFAULT_TARGET_BITRATE_KBPS,
    ): VastMediaFile? =
        mediaFiles
            .filter { it.url.toHttpUrlOrNull() != null }
            .minWithOrNull(
                compareBy<VastMediaFile>(
                    { mimeRank(it.mimeType) },
                    { resolutionDelta(it, screenWidthPx, screenHeightPx) },
                    { bitrateDelta(it, targetBitrateKbps) },
                    { it.url },
                )
            )

    /** Lower rank sorts first. MP4 -> 0, WebM -> 1, anything else -> 2. */
    private fun mimeRank(mimeType: String): Int = when (mimeType) {
        "video/mp4" -> 0
        "video/webm" -> 1
        else -> 2
    }

    /**
     * |fileWidth*fileHeight - screenW*screenH|. Files without dimensions are pushed last.
     */
    private fun resolutionDelta(file: VastMediaFile, screenWidthPx: Int, screenHeightPx: Int): Long {
        // A zero or negative width or height counts as missing, so such files lose to any file
        // with real dimensions on this key.
        if (file.widthPx <= 0 || file.heightPx <= 0) return Long.MAX_VALUE
        // Both areas are widened to Long before multiplying so large sizes cannot overflow Int; a
        // 1920x1080 file on a 1080x2400 screen gives |2073600 - 2592000| = 518400.
        val fileArea = file.widthPx.toLong() * file.heightPx.toLong()
        val screenArea = screenWidthPx.toLong() * screenHeightPx.toLong()
        return abs(fileArea - screenArea)
    }

    /** |fileBitrate - targetBitrateKbps|. Unparsed bitrate is pushed last. */
    private fun bitrateDelta(file: VastMediaFile, targetBitrateKbps: Int): Int {
        // With a missing bitrate the delta is Int.MAX_VALUE, which ranks after any real delta,
        // since targets stay in the low thousands.
        val fileBitrate = file.bitrateKbps ?: return Int.MAX_VALUE
        return abs(fileBitrate - targetBitrateKbps)
    }
}
