package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.freeze

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.Schedulers
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

/**
 * Default implementation of [FreezeFrameCache].
 *
 * Each extraction opens a fresh [MediaMetadataRetriever] on the given media file,
 * reads a single frame and releases the retriever again.
 *
 * @param ioDispatcher The coroutine context on which the extraction runs.
 */
internal class DefaultFrameExtractor(
    private val ioDispatcher: CoroutineContext = Schedulers.dispatcherProvider().io
) : FreezeFrameCache {

    /**
     * Extracts the frame at [positionMs] (in milliseconds) from the media at [mediaPath].
     *
     * Returns null when the frame could not be extracted.
     */
    override suspend fun extractFrameBuffer(mediaPath: String, positionMs: Long): Bitmap? =
        withContext(ioDispatcher) {
            // A new retriever per call keeps concurrent extractions from sharing native state; the
            // finally block always releases it.
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(mediaPath)
                // Exact frame lookup is only available from API 27; older versions fall back to the closest sync frame.
                val option = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    // With OPTION_CLOSEST a position of 2500 ms becomes 2,500,000 µs and the
                    // decoder lands on that exact frame, not a nearby keyframe.
                    MediaMetadataRetriever.OPTION_CLOSEST
                } else {
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                }
                // getFrameAtTime expects microseconds
                retriever.getFrameAtTime(positionMs * 1000L, option)
            } catch (e: Exception) {
                // Any failure, including a bad path or unsupported format, yields null so the view
                // simply stays hidden.
                MolocoLogger.warn("VideoFrameExtractor", "Failed to extract freeze frame at ${positionMs}ms", e)
                null
            } finally {
                // Release is wrapped so a failure here cannot replace the frame or null already
                // chosen as the result.
                runCatching { retriever.release() }
            }
        }

    internal companion object
}
