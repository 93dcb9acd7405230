package io.cloudx.sdk.internal.ads.cachedbid

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * A per-adUnit store for cached bids: one file per ad unit with a sealed payload.
 *
 * Per-ad-unit state is guarded by that ad unit's lock:
 *  - [save] does its final generation check and its rename under the same lock.
 *  - Each [save] ticket carries the ad unit's generation taken when the save is queued; [clearAll]
 *    and [deleteIfSavedHere] bump that generation, so a queued save submitted before the clear or
 *    delete can never publish its file afterwards.
 *  - [readNow] deletes an unreadable file only if it still holds the text it read; a replacement
 *    written meanwhile survives.
 *  - [claim] marks the auction used before it deletes the file; [clearAll] voids pending saves
 *    before it removes their files.
 *
 * [readAll] takes no lock; it checks each file's name against its record's ad unit instead.
 *
 * The store lives under `noBackupFilesDir`, so Auto Backup never includes it.
 *
 * @param dir where the files live; the per-app factory points it at the no-backup directory.
 * @param cipher seals and opens each file's payload.
 * @param ioExecutor runs every write; by default one shared serial worker.
 * @param claimedAuctions auctions already claimed; [create] passes a process-wide set.
 * @param deleteExecutor runs the deferred deletes of [deleteIfSavedHere]; defaults to [ioExecutor].
 */
internal class CachedBidStore(
    private val dir: File,
    private val appKey: String,
    private val cipher: CachedBidCipher,
    private val ioExecutor: Executor = SHARED_EXECUTOR,
    private val claimedAuctions: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap()),
    private val deleteExecutor: Executor = ioExecutor,
) {
    private val logger = CXLogger.forComponent("CachedBidStore")

    /** One lock per ad unit, created on first use. */
    private val unitLocks = ConcurrentHashMap<String, Any>()

    /** Per-ad-unit generation; bumping it voids queued file-publish tickets for that ad unit. */
    private val generation = ConcurrentHashMap<String, Long>()

    /** Under [lock]: the auction whose save through this store is still pending. */
    private val savedAuction = ConcurrentHashMap<String, String>()

    /** Under [lock]: the auction whose file this store published. */
    private val persistedAuction = ConcurrentHashMap<String, String>()

    /** Set by [close]; once set, [save] does nothing. */
    @Volatile
    private var closed = false

    /** Advances the ad unit's generation; callers hold this ad unit's lock. */
    private fun bump(adUnitId: String): Long =
        ((generation[adUnitId] ?: 0L) + 1L).also { generation[adUnitId] = it }

    // region claiming / clearing

    /**
     * Claims the stored bid for [auctionId]: true only if no save from this store is pending for the
     * ad unit, the file still holds exactly [version], the auction was not claimed before, and the
     * file was deleted.
     *
     * The compare and the in-memory consume happen under [adUnitId]'s lock; the auction is marked
     * claimed before the file is removed.
     */
    fun claim(adUnitId: String, version: String, auctionId: String): Boolean = synchronized(lock(adUnitId)) {
        // While a save from this store is pending, the file on disk may be about to change, so the
        // claim is refused without reading it.
        val nowSaved = savedAuction.containsKey(adUnitId)
        val file = file(adUnitId)
        val readVersion = if (nowSaved) null else readTextOrNull(file)
        if (nowSaved || readVersion != version) {
            false
        } else {
            // The auction is added to the claimed set before the delete runs, so a second claim of
            // the same auction fails even if the delete fails; the bump voids any publish ticket
            // taken earlier.
            claimedAuctions.add(auctionId) && file.also { bump(adUnitId) }.also { persistedAuction.remove(adUnitId) }.delete()
        }
    }

    /**
     * Voids every pending save of the ad units this store has seen and deletes their files, then
     * deletes every file left in [dir].
     */
    fun clearAll() {
        // Only ad units whose lock exists are voided; files of ad units this store never touched
        // are removed by the sweep of the directory below.
        val adUnitIds = unitLocks.keys.toList()
        for (adUnitId in adUnitIds) {
            synchronized(lock(adUnitId)) {
                bump(adUnitId)
                savedAuction.remove(adUnitId)
                persistedAuction.remove(adUnitId)
                file(adUnitId).delete()
            }
        }
        // This sweep also removes leftover temp files; a save already past its generation check
        // may still publish after it.
        dir.listFiles()?.forEach(File::delete)
    }

    /** The ad unit's lock; created on first use; request threads and queued disk work synchronize on it. */
    private fun lock(adUnitId: String): Any = unitLocks.getOrPut(adUnitId) { Any() }

    /** Refuses all further saves from this instance; see [closed]. */
    fun close() {
        closed = true
    }

    /**
     * Voids a pending save of [auctionId] for the ad unit and, if this store published that
     * auction's file, deletes it on [deleteExecutor].
     */
    fun deleteIfSavedHere(adUnitId: String, auctionId: String) {
        val marked = synchronized(lock(adUnitId)) {
            if (savedAuction[adUnitId] == auctionId) {
                savedAuction.remove(adUnitId)
                bump(adUnitId)
            }
            // The deferred delete runs only for a file this store itself published; a pending save
            // is voided right away under the lock.
            persistedAuction[adUnitId] == auctionId
        }
        if (!marked) return
        deleteExecutor.execute {
            synchronized(lock(adUnitId)) {
                // the file may have been replaced or cleared in the meantime
                if (persistedAuction[adUnitId] == auctionId) {
                    persistedAuction.remove(adUnitId)
                    file(adUnitId).delete()
                }
            }
        }
    }

    /**
     * Synchronous counterpart to [deleteIfSavedHere]: does the same deletion on the caller's thread.
     */
    fun deleteNowIfSavedHere(adUnitId: String, auctionId: String) {
        synchronized(lock(adUnitId)) {
            val savedHere = savedAuction[adUnitId] == auctionId
            val persistedHere = persistedAuction[adUnitId] == auctionId
            // Neither pending nor published here, so another auction's file is left alone.
            if (!savedHere && !persistedHere) return
            if (savedHere) {
                savedAuction.remove(adUnitId)
                bump(adUnitId)
            }
            // The file is deleted under the lock here, so no save can publish between the check
            // and the delete.
            persistedAuction.remove(adUnitId)
            file(adUnitId).delete()
        }
    }

    // endregion

    /** Runs [readNow] on the IO dispatcher. */
    suspend fun read(adUnitId: String): CachedBidRead = withContext(Dispatchers.IO) {
        readNow(adUnitId)
    }

    /**
     * Every readable record in the cache directory, with its exact text.
     *
     * Temp files are skipped, and each file's name must match its record's ad unit. Unreadable files
     * are left in place.
     */
    fun readAll(): List<CachedBidRead.Found> =
        (dir.listFiles() ?: emptyArray())
            .filter { it.isFile && !it.name.endsWith(TMP_SUFFIX) }
            .mapNotNull { file ->
                val text = readTextOrNull(file) ?: return@mapNotNull null
                val recovered = try { parse(text, file.name) } catch (_: Exception) { null }
                // A record copied or renamed under another ad unit's file name is rejected because
                // its digest would not match.
                if (recovered == null || fileName(recovered.adUnitId) != file.name) return@mapNotNull null
                CachedBidRead.Found(recovered, text)
            }

    /**
     * Reads the ad unit's file: [CachedBidRead.Found], [CachedBidRead.Missing] when there is none, or
     * [CachedBidRead.Unreadable] after deleting a file that could not be read.
     */
    fun readNow(adUnitId: String): CachedBidRead {
        val file = file(adUnitId)
        if (!file.exists()) return CachedBidRead.Missing
        val text = try {
            file.readText()
        } catch (_: Exception) {
            // A file that vanishes or can't be read between the exists check and the read is
            // treated as absent.
            return CachedBidRead.Missing
        }
        val record = (try {
            parse(text, file.name)
        } catch (cause: Exception) {
            logger.w("Failed to read the cached bid for $adUnitId: ${cause.javaClass.simpleName}")
            null
        })?.takeIf { it.adUnitId == adUnitId }
        if (record != null) return CachedBidRead.Found(record, text)
        // Retire only the exact file just graded: never erase another writer's replacement.
        val replaced = synchronized(lock(adUnitId)) {
            // Delete only if the file still holds the text that failed to parse; a save that
            // renamed a new file in meanwhile changes the text, and the result is then Missing,
            // not Unreadable.
            readTextOrNull(file) != text || !file.delete()
        }
        return if (replaced) CachedBidRead.Missing else CachedBidRead.Unreadable
    }

    /** Queues a save of [record]; see the other overload. */
    fun save(record: CachedBidRecord) {
        val adUnitId = record.adUnitId
        val auctionId = record.auctionId
        save(adUnitId, auctionId) { record }
    }

    /**
     * Marks [auctionId] as saved for the ad unit and queues the write on [ioExecutor]: [build] runs
     * there, its record is sealed, written to a temp file and renamed into place unless a later bump
     * voided the ticket. Does nothing once the store is closed.
     */
    fun save(adUnitId: String, auctionId: String, build: () -> CachedBidRecord?) {
        val ticket = synchronized(lock(adUnitId)) {
            // The closed check sits under the lock with the mark and bump, so no save is queued
            // once close has returned to a caller that holds the same lock.
            if (closed) return
            savedAuction[adUnitId] = auctionId
            bump(adUnitId)
        }
        ioExecutor.execute {
            try {
                val file = file(adUnitId)
                synchronized(lock(adUnitId)) {
                    // The old file is removed before build runs, so a claim or read during the
                    // build sees no stale record for this ad unit.
                    file.delete()
                    persistedAuction.remove(adUnitId)
                }
                // A null record leaves the ad unit with no file; savedAuction stays set, so claims
                // keep failing until a delete or clear.
                val initialRecord = build() ?: return@execute
                val plaintext = initialRecord.toJson().toString().toByteArray(Charsets.UTF_8)
                val sealed = cipher.seal(plaintext)
                if (sealed == null) {
                    logger.w("Could not seal the cached bid for $adUnitId; not saved")
                    return@execute
                }
                val json = JSONObject()
                    .put(KEY_APP_KEY, appKey)
                    .put(KEY_SCHEMA_VERSION, SCHEMA_VERSION)
                    .put(KEY_PAYLOAD, sealed.toHex())
                // The directory may have been removed, so it is recreated before every write.
                if (!dir.exists()) dir.mkdirs()
                // A temp file with the same base name lets the rename replace the real file in one
                // step; a reader never sees a half-written record.
                val temporary = File(dir, file.name + TMP_SUFFIX)
                temporary.writeText(json.toString())
                synchronized(lock(adUnitId)) {
                    // Compare-and-publish by generation: a clear or delete that voided
                    // this ticket leaves the temporary file unpublished.
                    if (generation[adUnitId] != ticket || !temporary.renameTo(file)) {
                        temporary.delete()
                    } else {
                        persistedAuction[adUnitId] = auctionId
                        savedAuction.remove(adUnitId)
                    }
                }
            } catch (cause: Exception) {
                logger.w("Failed to save the cached bid for $adUnitId", cause)
            }
        }
    }

    /** Null for another app key, another schema version, or a payload that can't be decoded or opened. */
    private fun parse(text: String, fileName: String): CachedBidRecord? {
        val json = JSONObject(text)
        // A missing schema version reads as -1 and is rejected, as is a file written with another
        // app key.
        if (json.optString(KEY_APP_KEY) != appKey
            || json.optInt(KEY_SCHEMA_VERSION, -1) != SCHEMA_VERSION) return null
        val sealed = hexToBytes(json.optString(KEY_PAYLOAD)) ?: return null
        val plaintext = cipher.open(sealed) ?: run {
            logger.w("Could not open the cached bid in $fileName")
            return null
        }
        return CachedBidRecord.fromJson(JSONObject(String(plaintext, Charsets.UTF_8)))
    }

    private fun file(adUnitId: String): File = File(dir, fileName(adUnitId))

    /** The file's text, or null if it can't be read. */
    private fun readTextOrNull(file: File): String? =
        try {
            file.readText()
        } catch (_: Exception) {
            null
        }

    companion object {
        /** Schema version written to, and required of, every file. */
        const val SCHEMA_VERSION: Int = 3

        /** The no-backup directory's subfolder name. */
        const val DIR: String = "cloudx_cached_bids"

        // Temp writes use ".tmp", a suffix outside the name space: a hex digest ends in a hex
        // character, never a dot, so a temp file can never collide with a real record's name.
        private const val TMP_SUFFIX = ".tmp"

        private const val KEY_APP_KEY = "appKey"
        private const val KEY_SCHEMA_VERSION = "schemaVersion"
        private const val KEY_PAYLOAD = "payload"

        /** SHA-256 hex of the ad unit id: a fixed, filesystem-safe name that reveals nothing in a file listing. */
        fun fileName(adUnitId: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(adUnitId.toByteArray(Charsets.UTF_8))
                .toHex()

        private fun ByteArray.toHex(): String =
            joinToString("") { "%02x".format(it) }

        private fun hexToBytes(hex: String): ByteArray? {
            // An empty or odd-length string can't be whole bytes, so it is refused; any non-hex
            // character also yields null.
            if (hex.isEmpty() || hex.length % 2 != 0) return null
            val result = ByteArray(hex.length / 2)
            for (i in result.indices) {
                val high = Character.digit(hex[2 * i], 16)
                val low = Character.digit(hex[2 * i + 1], 16)
                if (high < 0 || low < 0) return null
                // Two hex digits make one byte, e.g. "a3" gives high 10, low 3, so (10 shl 4) or 3
                // = 163, stored as the signed byte -93.
                result[i] = ((high shl 4) or low).toByte()
            }
            return result
        }

        /** Serial worker shared by every store for writes; its thread exits when idle. */
        val SHARED_EXECUTOR: Executor by lazy { singleWorker("cloudx-cached-bid") }

        /** A single daemon thread that times out after 30 seconds idle. */
        private fun singleWorker(name: String): Executor {
            // One core and one max thread keep writes strictly in queue order; the unbounded queue
            // never rejects a task.
            return ThreadPoolExecutor(
                1,
                1,
                30L,
                TimeUnit.SECONDS,
                LinkedBlockingQueue(),
            ) { r -> Thread(r, name).apply { isDaemon = true } }
                .apply { allowCoreThreadTimeOut(true) }
        }

        /** Serial worker for deferred deletes. */
        val DELETE_EXECUTOR: Executor by lazy { singleWorker("cloudx-cached-bid-delete") }

        /** Claimed auctions shared by every store made with [create]. */
        private val PROCESS_CLAIMED_AUCTIONS: MutableSet<String> =
            Collections.newSetFromMap(ConcurrentHashMap())

        /** The per-app store in an app-private *no-backup* folder. */
        fun create(context: Context, appKey: String): CachedBidStore = CachedBidStore(
            dir = File(context.applicationContext.noBackupFilesDir, DIR),
            appKey = appKey,
            cipher = KeystoreCachedBidCipher(),
            claimedAuctions = PROCESS_CLAIMED_AUCTIONS,
            deleteExecutor = DELETE_EXECUTOR,
        )
    }
}
