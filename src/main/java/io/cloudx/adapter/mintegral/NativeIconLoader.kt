package io.cloudx.adapter.mintegral

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Synchronous icon bitmap loader.
 *
 * Enforces two limits: the bounded read aborts once the byte stream exceeds [MAX_DOWNLOAD_BYTES], and
 * a bounds-only decode via [BitmapFactory.Options.inJustDecodeBounds] picks a sample size so that the
 * decoded image stays within [MAX_ICON_EDGE].
 *
 * The current thread's interrupted flag is checked while reading and between decode stages.
 */
internal object NativeIconLoader {

    const val MAX_DOWNLOAD_BYTES = 5 * 1024 * 1024
    const val MAX_ICON_EDGE = 512

    /**
     * Decodes the bytes with a power-of-two sample size. Returns null for invalid dimensions,
     * an interrupted thread, undecodable data or an image still larger than [MAX_ICON_EDGE].
     */
    internal fun decode(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only outWidth/outHeight are filled and no pixels are allocated.
        // Undecodable bytes leave them at -1, which sampleSize rejects.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val sample = sampleSize(bounds.outWidth, bounds.outHeight) ?: return null
        if (Thread.currentThread().isInterrupted) return null

        val decode = BitmapFactory.Options().apply {
            inSampleSize = sample
            // Turning off density scaling makes the output size depend only on the sample size.
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decode) ?: return null
        // Reject a bitmap that still exceeds the edge cap.
        return if (bmp.width > MAX_ICON_EDGE || bmp.height > MAX_ICON_EDGE) {
            bmp.recycle()
            null
        } else {
            bmp
        }
    }

    /**
     * Opens the connection, downloads with a byte-count limit and decodes the result.
     * Blocks the caller; the connection is always disconnected.
     */
    internal fun load(url: URL, timeoutMillis: Int): Bitmap? {
        // A non-HTTP URL fails this cast before the try block, so there is no connection to
        // disconnect.
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = timeoutMillis
            conn.readTimeout = timeoutMillis
            // use closes the stream even when readBounded throws. The IOException reaches the
            // caller.
            val bytes = conn.inputStream.use { input -> readBounded(input) }
            return decode(bytes)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Reads [input] until EOF, aborting with [IOException] if the accumulated byte count
     * crosses [MAX_DOWNLOAD_BYTES] or the current thread is interrupted.
     */
    internal fun readBounded(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8 * 1024)
        while (true) {
            if (Thread.currentThread().isInterrupted) {
                throw IOException("Icon load interrupted")
            }
            // Allowing one byte past the cap makes an oversized stream detectable. out.size()
            // never exceeds the cap, so remaining is at least 1 and read is never asked for 0
            // bytes, which could loop forever. Example: at exactly 5 MiB, remaining is 1, and any
            // further byte throws.
            val remaining = (MAX_DOWNLOAD_BYTES + 1) - out.size()
            val read = input.read(buf, 0, minOf(buf.size, remaining))
            if (read == -1) break
            if (out.size() + read > MAX_DOWNLOAD_BYTES) {
                throw IOException("Icon download exceeds 5 MiB")
            }
            out.write(buf, 0, read)
        }
        return out.toByteArray()
    }

    /** Returns the smallest power-of-two sample size that brings the longer edge under [MAX_ICON_EDGE], or null for invalid dims. */
    internal fun sampleSize(width: Int, height: Int): Int? {
        if (width <= 0 || height <= 0) return null
        val longest = maxOf(width, height).toLong()
        var sample = 1
        // Ceiling division on a Long avoids overflow. Example: longest 1500 gives 1500 at sample
        // 1, 750 at 2, 375 at 4, so the result is 4.
        while ((longest + sample - 1) / sample > MAX_ICON_EDGE) sample *= 2
        return sample
    }
}
