package io.cloudx.sdk.internal.renderer.vast.media

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds

/**
 * VAST-specific disk policy for downloaded creative media. Each URL maps to a
 * URL-hash filename; duplicate ads therefore share one file. The directory has
 * a hard byte cap and reference-counted eviction, so leased files are never
 * deleted while in use.
 */
internal class VastMediaCache(
    private val cacheRoot: File,
    private val maxDirectoryBytes: Long = MAX_CACHE_DIR_BYTES,
) {
    companion object {
        /**
         * Process-wide sequence, so part names stay distinct even across separate cache instances.
         */
        private val partCounter = AtomicLong()
        /**
         * Shared by every instance, so caches rooted at the same directory agree on which files
         * are leased.
         */
        private val leaseStates = ConcurrentHashMap<String, LeaseState>() // K: absolute path
        const val CACHE_DIR_NAME = "cloudx_vast"
        const val MAX_CACHE_DIR_BYTES = 200L * 1024 * 1024

        const val PART_SUFFIX = ".part"

        /** Abandoned `.part` downloads older than this are deleted. */
        val PART_ORPHAN_TTL = 60.seconds

        /** Completed cache files not hit for this long are evicted. */
        val ORPHAN_TTL = 6.hours

        fun forContext(context: Context): VastMediaCache =
            VastMediaCache(File(context.cacheDir, CACHE_DIR_NAME))
    }

    fun fileFor(mediaUrl: String, extension: String): File {
        cacheRoot.mkdirs()
        return File(cacheRoot, "${mediaUrl.sha256()}.$extension")
    }

    /**
     * A unique sibling download target, atomically [File.renameTo]-able onto
     * [finalFile]. The per-call sequence keeps concurrent callers from appending
     * streams to one file.
     */
    fun partFileFor(finalFile: File): File =
        File(finalFile.parentFile, "${finalFile.name}.${partCounter.incrementAndGet()}$PART_SUFFIX")

    private class LeaseState {
        val lock = Any()
        var references = 0
    }

    private fun leaseStateFor(file: File): LeaseState {
        val key = file.absolutePath
        // Concurrent first callers may both build a state; putIfAbsent keeps whichever landed
        // first, so all callers share one lock.
        return leaseStates[key] ?: LeaseState().let { state ->
            leaseStates.putIfAbsent(key, state) ?: state
        }
    }

    private fun evictLeaseStateIfDead(
        file: File,
        state: LeaseState,
    ) {
        // A state is dropped only when unleased and its file is gone; dropping it earlier could
        // split counts across two states.
        if (state.references == 0 && !file.exists()) {
            leaseStates.remove(file.absolutePath, state)
        }
    }

    private fun deleteFile(file: File) {
        // A false delete on an already-missing file counts as success, so deleteOnExit is only
        // queued for a file that still exists.
        if (file.delete() || !file.exists()) return
        // The file could not be removed now; fall back to deletion on JVM exit.
        file.deleteOnExit()
    }

    private fun deleteIfUnretained(file: File): Long {
        val state = leaseStateFor(file)
        synchronized(state.lock) {
            if (state.references > 0) return 0L
            // Length is read before deleting because a deleted file reports 0, and the caller
            // subtracts this from its running total.
            val bytes = file.length()
            val deleted = file.delete()
            evictLeaseStateIfDead(file, state)
            return if (deleted) bytes else 0L
        }
    }

    private fun release(file: File) {
        val state = leaseStateFor(file)
        synchronized(state.lock) {
            when {
                // The final release leaves the completed file in the cache for later hits; a zero
                // count means an extra release, which is ignored.
                state.references > 1 -> state.references--
                state.references == 0 -> return
                else -> {
                    state.references = 0
                    evictLeaseStateIfDead(file, state)
                }
            }
        }
    }

    private fun String.sha256(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }

    fun touch(file: File, nowEpochMs: Long = System.currentTimeMillis()) {
        file.setLastModified(nowEpochMs)
    }

    /**
     * Leases a durable completed cache file. The returned lease must remain
     * open until every render operation using it has finished. Null means
     * the file disappeared before a lease could be safely acquired.
     */
    fun acquire(file: File): VastMediaLease? {
        val fileKey = file.absolutePath
        while (true) {
            val state = leaseStateFor(file)
            synchronized(state.lock) {
                // A state removed from the map after this caller fetched it is stale; retrying
                // fetches the live one, so two callers never count leases on separate states for
                // one path.
                if (leaseStates[fileKey] !== state) return@synchronized false
                if (!file.exists()) return null
                state.references++
                return VastMediaLease(file) { release(file) }
            }
        }
    }

    /**
     * Deletes [file] only when no active lease is using it.
     */
    fun delete(file: File) {
        val state = leaseStateFor(file)
        synchronized(state.lock) {
            if (state.references <= 0) {
                deleteFile(file)
                evictLeaseStateIfDead(file, state)
            }
        }
    }

    fun ensureCapacity(expectedBytes: Long): Boolean {
        // A request larger than the whole directory can never fit, so nothing is evicted for it.
        if (expectedBytes > maxDirectoryBytes) return false
        // Oldest modification time first, so least recently touched files are evicted first. A
        // null listing (missing or unreadable directory) reports room available.
        val files = cacheRoot.listFiles()?.sortedBy(File::lastModified)
            ?: return true
        var total = files.sumOf(File::length)
        for (file in files) {
            // Stops as soon as the new bytes fit. Leased files return 0 and stay counted, so the
            // final check can still fail.
            if (total + expectedBytes <= maxDirectoryBytes) break
            total -= deleteIfUnretained(file)
        }
        return total + expectedBytes <= maxDirectoryBytes
    }

    /**
     * Best-effort removal of expired partial downloads and idle cache files.
     * Names alone distinguish partials from completed media; leased files are
     * skipped.
     */
    fun sweepOrphans(nowEpochMs: Long = System.currentTimeMillis()) {
        try {
            cacheRoot.listFiles()?.forEach { file ->
                val partial = file.name.endsWith(PART_SUFFIX)
                // Files whose lastModified is 0 or unreadable look very old and are treated as
                // expired.
                val idle = nowEpochMs - file.lastModified()
                val expired =
                    (partial && idle > PART_ORPHAN_TTL.inWholeMilliseconds) ||
                        (!partial && idle > ORPHAN_TTL.inWholeMilliseconds)
                if (expired) deleteIfUnretained(file)
            }
        } catch (_: SecurityException) {}
    }
}
