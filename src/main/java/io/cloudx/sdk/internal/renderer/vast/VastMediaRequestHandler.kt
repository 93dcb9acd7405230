package io.cloudx.sdk.internal.renderer.vast

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

/**
 * Serves VAST media out of the cached download directory through the local renderer origin:
 * `https://appassets.androidplatform.net/cloudx-vast/<filename>`.
 *
 * Only requests for that origin and path are answered (everything else passes through), and within it only plain filenames inside the
 * cache directory are served — no traversal. A favicon request is answered with 204 rather than 404.
 * Byte-range requests (`bytes=N-M`, open-ended `bytes=N-`, suffix `bytes=-N`) get `206` responses with a matching `Content-Range`.
 */
internal class VastMediaRequestHandler(private val directory: File) {

    /** Returns a response for media requests on the local HTTPS origin, or null to let the request pass through. */
    fun handle(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        // Anything outside the local HTTPS origin returns null, so the WebView loads it normally
        // instead of getting a 404.
        if (url.scheme != "https" || url.host != LOCAL_HOST) return null
        val path = url.path ?: return null
        // The favicon is checked before the prefix because it lives outside the media path but
        // would otherwise be passed through.
        if (path == FAVICON_PATH) return noContent()
        if (!path.startsWith(PATH_PREFIX)) return null
        val name = path.substringAfter(PATH_PREFIX)
        // A slash or ".." could reach outside the cache directory, and a blank name is the bare
        // prefix itself. Only a single plain filename gets past this check.
        if (name.isBlank() || name.contains('/') || name.contains("..")) return notFound()

        val file = File(directory, name)
        if (!file.isFile) return notFound()
        // An empty file gives 0 here, and parseByteRange then always returns NotRanged, so it is
        // served as a 200 with no body.
        val totalBytes = file.length()
        val mime = MIME_BY_EXTENSION[file.extension.lowercase(Locale.ROOT)] ?: DEFAULT_MIME

        // Header names are matched case-insensitively. A null header map or a missing Range header
        // means a full 200 response.
        val rangeHeader = request.requestHeaders?.entries
            ?.firstOrNull { it.key.equals("Range", ignoreCase = true) }
            ?.value

        return when (val range = parseByteRange(rangeHeader, totalBytes)) {
            is ByteRange.NotRanged -> {
                val stream = openStream(file) ?: return notFound()
                WebResourceResponse(
                    mime, null, 200, "OK",
                    mapOf(
                        "Accept-Ranges" to "bytes",
                        "Content-Length" to totalBytes.toString(),
                        "Cache-Control" to "no-store",
                    ),
                    stream,
                )
            }
            is ByteRange.Slice -> {
                val stream = openStream(file) ?: return notFound()
                // Both bounds are inclusive. For example, bytes 100-199 gives a Content-Length of
                // 100.
                val contentLength = range.last - range.first + 1
                val body = sliceOf(stream, range.first.toLong(), contentLength.toLong()) ?: return notFound()
                logger.d("206 bytes ${range.first}-${range.last}/$totalBytes for $name")
                WebResourceResponse(
                    mime, null, 206, "Partial Content",
                    mapOf(
                        "Accept-Ranges" to "bytes",
                        "Content-Length" to contentLength.toString(),
                        "Content-Range" to "bytes ${range.first}-${range.last}/$totalBytes",
                        "Cache-Control" to "no-store",
                    ),
                    body,
                )
            }
            is ByteRange.Unsatisfiable -> WebResourceResponse(
                mime, null, 416, "Range Not Satisfiable",
                mapOf(
                    "Content-Range" to "bytes */$totalBytes",
                    "Cache-Control" to "no-store",
                ),
                ByteArrayInputStream(ByteArray(0)),
            )
        }
    }

    /** The file can vanish between the existence check and the open — return null so the caller answers 404, never throw. */
    internal fun openStream(file: File): FileInputStream? = try {
        // FileNotFoundException is a subclass of IOException, so a file deleted after the isFile
        // check is caught here.
        FileInputStream(file)
    } catch (e: IOException) {
        logger.w("Media file unreadable after existence check: ${e.message}")
        null
    }

    /** Positions the stream at [start] and limits it to [length] bytes; null (stream closed) if it cannot seek. */
    private fun sliceOf(stream: FileInputStream, start: Long, length: Long): InputStream? {
        try {
            stream.channel.position(start)
        } catch (e: IOException) {
            logger.w("Media file could not seek to range start: ${e.message}")
            try { stream.close() } catch (_: IOException) {}
            return null
        }
        return object : FilterInputStream(stream) {
            private var remaining = length
            override fun read(): Int {
                if (remaining <= 0) return -1
                val b = super.read()
                if (b >= 0) remaining--
                return b
            }
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (remaining <= 0) return -1
                val n = super.read(b, off, minOf(len.toLong(), remaining).toInt())
                if (n > 0) remaining -= n
                return n
            }
            override fun skip(n: Long): Long {
                val skipped = super.skip(minOf(n, remaining))
                if (skipped > 0) remaining -= skipped
                return skipped
            }
            override fun available(): Int = minOf(super.available().toLong(), remaining).toInt()
            override fun markSupported(): Boolean = false
        }
    }

    private fun noContent(): WebResourceResponse =
        WebResourceResponse(
            DEFAULT_MIME, null, 204, "No Content",
            emptyMap(), ByteArrayInputStream(ByteArray(0)),
        )

    private fun notFound(): WebResourceResponse =
        WebResourceResponse(
            DEFAULT_MIME, null, 404, "Not Found",
            emptyMap(), ByteArrayInputStream(ByteArray(0)),
        )

    companion object {
        private val logger: CloudXLogger = CXLogger.forComponent("VastMediaRequestHandler")
        private const val FAVICON_PATH = "/favicon.ico"
        private const val LOCAL_HOST = "appassets.androidplatform.net"
        private const val PATH_PREFIX = "/cloudx-vast/"
        const val DEFAULT_MIME = "application/octet-stream"
        // Keys are lowercase, and the lookup lowercases with Locale.ROOT, so "MP4" matches on
        // every device locale.
        val MIME_BY_EXTENSION: Map<String, String> = mapOf(
            "mp4" to "video/mp4",
            "webm" to "video/webm",
            "3gp" to "video/3gpp",
        )
    }
}
