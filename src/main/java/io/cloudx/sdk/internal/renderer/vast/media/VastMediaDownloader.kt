/*
 * Downloads a VAST media file and publishes it into the shared disk cache. download rejects
 * unsupported MIME types, non-HTTPS URLs and unparsable URLs before any I/O. On the IO context it
 * then returns an existing non-empty cached file, refreshing its timestamp, or calls fetchToFile.
 * fetchToFile checks the response, the declared length and the cache room, streams the body
 * through copyCappedTo into a unique part file, and renames that file onto the hashed target.
 * Timeouts map to code 402, other I/O errors to 401 and policy rejections to 403, while
 * cancellation is rethrown.
 */
package io.cloudx.sdk.internal.renderer.vast.media

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.httpclient.BinaryDownloadTag
import io.cloudx.sdk.internal.renderer.vast.VastMediaFile
import io.cloudx.sdk.internal.renderer.vast.vastFailure
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/** Downloads VAST media files over HTTPS into [VastMediaCache] under a size cap. */
internal class VastMediaDownloader(
    private val cache: VastMediaCache,
    httpClient: OkHttpClient,
    downloadTimeout: Duration = DOWNLOAD_TIMEOUT,
    private val maxMediaBytes: Long = MAX_MEDIA_FILE_BYTES,
) {
    companion object {
        private val logger = CXLogger.forComponent("VastMediaDownloader")
        const val MAX_MEDIA_FILE_BYTES = 50L * 1024 * 1024
        const val MEDIA_REASON_OVERSIZE = "media_oversize"
        const val MEDIA_REASON_CACHE_FULL = "media_cache_full"
        val DOWNLOAD_TIMEOUT = 30.seconds
        val EXTENSION_BY_MIME = mapOf(
            "video/mp4" to "mp4",
            "video/webm" to "webm",
            "video/3gpp" to "3gp",
        )
        private const val COPY_BUFFER_BYTES = 64 * 1024
    }

    /**
     * OkHttp's callTimeout bounds the whole call, including reading the body, so a slow stream
     * also ends in InterruptedIOException; automatic retries are disabled.
     */
    private val httpClient = httpClient.newBuilder()
        .callTimeout(downloadTimeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()

    suspend fun download(mediaFile: VastMediaFile): CXResult<File> {
        val extension = EXTENSION_BY_MIME[mediaFile.mimeType]
            ?: return vastFailure(
                errorCode = 403,
                message = "Unsupported media MIME type: ${mediaFile.mimeType}",
            )
        // Checked before parsing because toHttpUrlOrNull also accepts plain http URLs.
        if (!mediaFile.url.startsWith("https://", ignoreCase = true)) {
            return vastFailure(
                errorCode = 403,
                message = "Media URL must be HTTPS: ${mediaFile.url}",
            )
        }
        val httpUrl = mediaFile.url.toHttpUrlOrNull()
            ?: return vastFailure(
                errorCode = 403,
                message = "Invalid media URL: ${mediaFile.url}",
            )

        return withIOContext {
            val target = cache.fileFor(mediaFile.url, extension)
            // A zero-length file counts as a miss and is downloaded again.
            if (target.exists() && target.length() > 0L) {
                logger.d("Media cache hit: ${target.name}")
                cache.touch(target)
                return@withIOContext target.toSuccess()
            }
            try {
                fetchToFile(httpUrl, target)
            } catch (error: CancellationException) {
                throw error
            } catch (error: InterruptedIOException) {
                vastFailure(
                    errorCode = 402,
                    message = "Media download timed out: ${mediaFile.url}",
                    cause = error,
                )
            } catch (error: IOException) {
                vastFailure(
                    errorCode = 401,
                    message = "Media download failed: ${error.message}",
                    cause = error,
                )
            }
        }
    }

    private fun fetchToFile(url: HttpUrl, target: File): CXResult<File> {
        val request = Request.Builder()
            .url(url)
            .get()
            .tag(BinaryDownloadTag::class.java, BinaryDownloadTag)
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return vastFailure(
                    errorCode = 401,
                    message = "Media download returned HTTP ${response.code}.",
                )
            }
            val body = response.body
                ?: return vastFailure(
                    errorCode = 401,
                    message = "Media download returned an empty body.",
                )
            // contentLength is -1 when the length is unknown, which passes this check;
            // copyCappedTo still enforces the cap while streaming.
            if (body.contentLength() > maxMediaBytes) {
                return vastFailure(
                    errorCode = 403,
                    message =
                        "Media file declares ${body.contentLength()} bytes, exceeding the " +
                            "$maxMediaBytes cap.",
                    mediaReason = MEDIA_REASON_OVERSIZE,
                )
            }
            // Room is reserved for the worst-case size, not the declared length. With the
            // defaults, 50 MiB against a 200 MiB directory, the cache evicts the oldest unleased
            // files until at most 150 MiB remains.
            if (!cache.ensureCapacity(maxMediaBytes)) {
                return vastFailure(
                    errorCode = 403,
                    message = "Media cache cannot make room for the download.",
                    mediaReason = MEDIA_REASON_CACHE_FULL,
                )
            }

            // Each call gets its own part file, so concurrent downloads of one URL never write
            // into the same stream.
            val part = cache.partFileFor(target)
            var published = false
            try {
                if (!copyCappedTo(body.byteStream(), part)) {
                    return vastFailure(
                        errorCode = 403,
                        message =
                            "Media file exceeds the $maxMediaBytes byte cap.",
                        mediaReason = MEDIA_REASON_OVERSIZE,
                    )
                }
                if (part.length() == 0L) {
                    return vastFailure(
                        errorCode = 401,
                        message = "Media download returned 0 bytes.",
                    )
                }
                // The rename can fail when the target already exists. cache.delete removes the
                // target only if it is unleased, so a leased target makes the retry fail with 401.
                if (!part.renameTo(target)) {
                    // The target may already exist; remove it unless leased and retry the move.
                    cache.delete(target)
                    if (!part.renameTo(target)) {
                        return vastFailure(
                            errorCode = 401,
                            message = "Could not move completed download into place.",
                        )
                    }
                }
                published = true
                logger.d("Media downloaded: ${target.name} (${target.length()} bytes)")
            } finally {
                // Runs on every early return and exception, so a rejected, empty or failed
                // download leaves no part file behind.
                if (!published) cache.delete(part)
            }
            return target.toSuccess()
        }
    }

    /**
     * Returns false as soon as the running total passes the cap, without writing that chunk. With
     * a 50 MiB cap, a body of exactly 50 MiB succeeds, but one byte more returns false and leaves
     * a truncated part file for the caller to delete.
     */
    private fun copyCappedTo(input: InputStream, part: File): Boolean {
        part.outputStream().use { output ->
            val buffer = ByteArray(COPY_BUFFER_BYTES)
            var totalBytes = 0L
            while (true) {
                val read = input.read(buffer)
                if (read == -1) return true
                totalBytes += read
                if (totalBytes > maxMediaBytes) return false
                output.write(buffer, 0, read)
            }
        }
    }
}
