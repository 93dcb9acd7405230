package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import java.io.File
import org.json.JSONObject

/**
 * Single-entry disk cache of the raw Remote Config JSON for one appKey, written under
 * the app's no-backup files directory. A corrupt, appKey-mismatched or
 * schema-mismatched entry is a miss.
 *
 * Writes and wipes are serialized on the per-instance [lock].
 */
class ConfigCacheStore(private val dir: File) {

    private val logger = CXLogger.forComponent("ConfigCacheStore")

    /** Monitor that serializes writes and wipes of this instance's file. */
    val lock = Any()

    private fun ensureDir() {
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }

    private fun file(): File = File(dir, "cloudx_config_cache")

    /** Returns the cached raw JSON for [appKey], or null on miss/mismatch/corrupt entry. */
    fun read(appKey: String): String? = readEntry(appKey)?.body

    fun readEntry(appKey: String): ConfigCacheEntry? {
        val f = file()
        if (!f.exists()) return null
        return try {
            val obj = JSONObject(f.readText())
            // A missing appKey reads as an empty string, so it mismatches any non-empty key and
            // wipes the file.
            if (obj.optString(KEY_APP_KEY) != appKey) {
                wipe()
                return null
            }
            // Cache schema version 1.
            if (obj.optInt(KEY_SCHEMA_VERSION, -1) != 1) {
                wipe()
                return null
            }
            val body = obj.optString(KEY_BODY)
            // An empty body is a miss but, unlike a mismatch, leaves the file in place.
            if (body.isEmpty()) return null
            ConfigCacheEntry(
                body = body,
                revision = ConfigRevision.fromJson(obj.optJSONObject(KEY_REVISION)),
                fetchedAtMs = obj.optLong(KEY_FETCHED_AT_MS, -1L).takeIf { it >= 0L },
            )
        } catch (e: Exception) {
            // Covers unparsable JSON and read errors; the corrupt file is removed so the next read
            // is a clean miss.
            logger.w("Failed to read config cache; wiping and treating as miss", e)
            wipe()
            null
        }
    }

    /**
     * Shares the write lock, so a wipe never interleaves with a write of the same file.
     */
    fun wipe() = synchronized(lock) {
        try {
            file().delete()
        } catch (e: Exception) {
            logger.w("Failed to wipe config cache", e)
        }
    }

    /**
     * Stores the raw JSON for [appKey] under [lock], together with the optional
     * [revision] and [fetchedAtMs].
     */
    fun write(appKey: String, rawJson: String, revision: ConfigRevision? = null, fetchedAtMs: Long? = null) = synchronized(lock) {
        // Directory creation result is ignored; a failed mkdirs surfaces as a logged write
        // failure.
        ensureDir()
        try {
            val obj = JSONObject().apply {
                put(KEY_APP_KEY, appKey)
                put(KEY_SCHEMA_VERSION, 1)
                put(KEY_BODY, rawJson)
                if (revision != null) {
                    put(KEY_REVISION, revision.toJson())
                }
                if (fetchedAtMs != null) {
                    put(KEY_FETCHED_AT_MS, fetchedAtMs)
                }
            }
            // Overwrites the single entry, so a write for another appKey replaces the previous
            // one.
            file().writeText(obj.toString())
        } catch (e: Exception) {
            logger.w("Failed to write config cache", e)
        }
    }

    companion object {
        private const val KEY_APP_KEY = "appKey"
        private const val KEY_SCHEMA_VERSION = "schemaVersion"
        private const val KEY_BODY = "body"
        private const val KEY_REVISION = "revision"
        private const val KEY_FETCHED_AT_MS = "fetchedAtMs"

        /** Application-wide instance stored under the app's no-backup files directory. */
        private val singleton = ContextSingleton { context ->
            ConfigCacheStore(File(context.applicationContext.noBackupFilesDir, "cloudx_config_cache_dir"))
        }

        /**
         * Returns one shared instance per application so all callers contend on the same lock.
         */
        fun instance(context: Context): ConfigCacheStore = singleton.get(context)
    }
}
