/*
 * Captures the page's current video frame as a JPEG data URL. The script runs through a
 * caller-supplied evaluate callback, capture waits up to 150 ms for its result, and parse
 * validates the JSON-encoded string before it is returned.
 */
package io.cloudx.sdk.internal.renderer.vast

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONTokener

internal object VastVideoFrameSnapshot {
    private const val PREFIX = "data:image/jpeg;base64,"
    private const val PREFIX_LENGTH = 23
    private const val MAX_DATA_URL_LENGTH = 512 * 1024
    /**
     * Leaves room for the two quote characters around the JSON-encoded string.
     */
    private const val MAX_RESULT_LENGTH = MAX_DATA_URL_LENGTH + 2
    private const val TIMEOUT_MS = 150L

    /**
     * Scales the longer side down to at most 720 px, so 1920x1080 becomes 720x405. Returns null if
     * no frame is decoded yet or the image is too long.
     */
    val script: String = """
        (function(){try{
          var v=document.getElementById('cloudx-video');
          if(!v||v.tagName!=='VIDEO'||v.readyState<2||!v.videoWidth||!v.videoHeight)return null;
          var scale=Math.min(1,720/Math.max(v.videoWidth,v.videoHeight));
          var c=document.createElement('canvas');
          c.width=Math.max(1,Math.round(v.videoWidth*scale));
          c.height=Math.max(1,Math.round(v.videoHeight*scale));
          c.getContext('2d').drawImage(v,0,0,c.width,c.height);
          var image=c.toDataURL('image/jpeg',0.75);
          return image.length<=$MAX_DATA_URL_LENGTH?image:null;
        }catch(e){return null;}})()
    """.trimIndent()

    suspend fun capture(
        evaluate: (((String?) -> Unit) -> Unit),
        isCurrent: () -> Boolean,
    ): String? = withTimeoutOrNull(TIMEOUT_MS) {
        suspendCancellableCoroutine { continuation ->
            try {
                evaluate { result ->
                    if (continuation.isActive) {
                        // isCurrent is checked when the result arrives, so late results for a
                        // stale caller are dropped.
                        continuation.resume(if (isCurrent()) parse(result) else null)
                    }
                }
            } catch (e: Exception) {
                if (continuation.isActive) continuation.resume(null)
            }
        }
    }

    fun parse(result: String?): String? {
        if (result == null || result.length > MAX_RESULT_LENGTH) return null
        val value = runCatching {
            JSONTokener(result).nextValue() as? String
        }.getOrNull() ?: return null
        if (!value.startsWith(PREFIX) || value.length > MAX_DATA_URL_LENGTH) return null
        // The body after the prefix must be non-empty and contain only ASCII base64 characters.
        return value.takeIf { it.length > PREFIX_LENGTH && it.substring(PREFIX_LENGTH).all { c ->
            (c.isLetterOrDigit() && c.code < 128) || c == '+' || c == '/' || c == '='
        } }
    }
}
