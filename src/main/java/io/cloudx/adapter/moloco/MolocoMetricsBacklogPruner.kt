package io.cloudx.adapter.moloco

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * Trims the Moloco SDK's local metrics database by deleting older queued events and keeping only
 * the most recent ones.
 *
 * The database file ([DATABASE_NAME]) and its table ([TABLE_NAME]) belong to the Moloco SDK, so
 * pruning only runs for the SDK versions listed in [MOLOCO_VERSIONS_WITH_UNCAPPED_METRICS_TABLE],
 * and only when the table's columns match [EXPECTED_COLUMNS]. Otherwise the pruner is a no-op.
 */
internal object MolocoMetricsBacklogPruner {

    private const val MOLOCO_BUILD_CONFIG_CLASS = "com.moloco.sdk.BuildConfig"
    private const val MOLOCO_SDK_VERSION_FIELD = "SDK_VERSION_NAME"

    /**
     * Moloco SDK versions for which pruning is allowed. If the linked SDK version is missing or not
     * listed here, pruning is skipped.
     */
    internal val MOLOCO_VERSIONS_WITH_UNCAPPED_METRICS_TABLE = setOf(
        "4.11.0",
        "4.11.1",
        "4.12.0",
        "4.13.0",
    )
    /** Moloco SDK metrics database file name, opened directly for pruning. */
    internal const val DATABASE_NAME = "metrics-db"

    /** Moloco SDK table that stores the queued metrics events. */
    internal const val TABLE_NAME = "events"

    /** Keep a modest recent backlog and trim everything older. */
    internal const val MAX_RETAINED_EVENTS = 2000

    /** Maximum number of rows removed by each delete statement. */
    internal const val DELETE_BATCH_SIZE = 5000

    /** Exact column set expected in the events table. */
    internal val EXPECTED_COLUMNS = setOf("id", "name", "timestamp", "eventType", "data", "tags")

    /** Opens the database at the given path with the given flags. */
    internal var databaseOpener: (path: String, flags: Int) -> SQLiteDatabase = { path, flags ->
        SQLiteDatabase.openDatabase(path, null, flags)
    }

    /** Runtime Moloco SDK version source. */
    internal var runtimeMolocoVersion: () -> String? = {
        try {
            // Reflection keeps this object usable when the Moloco SDK is absent; a missing class
            // or field yields null and prune reports Skipped.
            val buildConfig = Class.forName(MOLOCO_BUILD_CONFIG_CLASS)
            buildConfig.getField(MOLOCO_SDK_VERSION_FIELD).get(null) as? String
        } catch (_: ReflectiveOperationException) {
            null
        }
    }

    /**
     * Replaceable clock so durationMs can be controlled; nanoTime differences divided by 1_000_000
     * give whole milliseconds, truncated.
     */
    internal var nanoTime: () -> Long = { System.nanoTime() }

    sealed class PruneResult {
        data class Pruned(
            val rowsBefore: Long,
            val rowsDeleted: Long,
            val durationMs: Long,
            val molocoVersion: String,
        ) : PruneResult()

        data class NotNeeded(val rowCount: Long) : PruneResult()
        data class Skipped(val reason: String) : PruneResult()
        data class Failed(val error: Exception, val rowsDeleted: Long) : PruneResult()
    }

    /**
     * Deletes all but the newest [maxRetained] events. [sdkVersion] defaults to the runtime Moloco
     * SDK version and must be one of the supported versions. Exceptions raised while working on the
     * database are returned as [PruneResult.Failed].
     */
    fun prune(
        context: Context,
        sdkVersion: String? = runtimeMolocoVersion(),
        maxRetained: Int = MAX_RETAINED_EVENTS,
    ): PruneResult {
        if (sdkVersion == null) return PruneResult.Skipped(
            reason = "Moloco SDK version unavailable",
        )
        // Unsupported versions return before the database path is looked up.
        if (sdkVersion !in MOLOCO_VERSIONS_WITH_UNCAPPED_METRICS_TABLE) return PruneResult.Skipped(
            reason = "Moloco SDK version $sdkVersion not in supported allowlist",
        )

        // A database path that does not exist is skipped rather than opened, since openDatabase
        // with OPEN_READWRITE alone does not create the file.
        val databasePath = context.getDatabasePath(DATABASE_NAME)
        if (databasePath?.exists() != true) return PruneResult.Skipped(
            reason = "Database file does not exist",
        )

        var rowsDeleted = 0L
        return try {
            databaseOpener(
                databasePath.path,
                SQLiteDatabase.OPEN_READWRITE,
            ).use { database ->
                val columns = database.rawQuery("PRAGMA table_info($TABLE_NAME)", null).use { cursor ->
                    val columnNames = mutableSetOf<String>()
                    val nameIndex = cursor.getColumnIndex("name")

                    while (cursor.moveToNext()) {
                        if (nameIndex != -1) columnNames.add(cursor.getString(nameIndex))
                    }

                    columnNames
                }

                // Columns must match exactly, extra or missing, because the delete depends on id
                // ordering and the table layout is owned by the Moloco SDK.
                if (columns != EXPECTED_COLUMNS) return@use PruneResult.Skipped(
                    reason = "Schema mismatch for $TABLE_NAME table: found $columns, expected $EXPECTED_COLUMNS",
                )

                val rowCount = database.rawQuery("SELECT COUNT(*) FROM $TABLE_NAME", null).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getLong(0) else 0L
                }

                // Equal to maxRetained counts as not needed; with maxRetained 2000 and 2000 rows
                // nothing is deleted.
                if (rowCount <= maxRetained) return@use PruneResult.NotNeeded(rowCount = rowCount)

                // The id just below the newest maxRetained rows; it and every lower id are deleted.
                val cutoffId = database.rawQuery(
                    "SELECT id FROM $TABLE_NAME ORDER BY id DESC LIMIT 1 OFFSET ?",
                    arrayOf(maxRetained.toString()),
                ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }

                // Reaching here means the count exceeded maxRetained, so the offset row normally
                // exists; a null cutoff means rows vanished between the two queries.
                if (cutoffId == null) return@use PruneResult.NotNeeded(rowCount = rowCount)

                val startedAt = nanoTime()

                // Delete oldest-first in batches of at most DELETE_BATCH_SIZE rows until a statement
                // removes nothing.
                while (true) {
                    // Each statement removes at most DELETE_BATCH_SIZE of the lowest ids at or
                    // below cutoffId, so one delete never touches the whole backlog; e.g. 12000
                    // rows with maxRetained 2000 leaves 10000 to delete, taken as 5000 + 5000 and
                    // then a final 0 that ends the loop.
                    val deleted = database.delete(
                        TABLE_NAME,
                        "id IN (SELECT id FROM $TABLE_NAME WHERE id <= ? ORDER BY id LIMIT ?)",
                        arrayOf(cutoffId.toString(), DELETE_BATCH_SIZE.toString()),
                    )

                    // Rows inserted after cutoffId was read have higher ids and are never deleted,
                    // so the loop always ends once the old range is empty.
                    if (deleted <= 0) break
                    rowsDeleted += deleted.toLong()
                }

                PruneResult.Pruned(
                    rowsBefore = rowCount,
                    rowsDeleted = rowsDeleted,
                    durationMs = (nanoTime() - startedAt) / 1_000_000,
                    molocoVersion = sdkVersion,
                )
            }
        } catch (e: Exception) {
            // rowsDeleted lives outside use so a failure partway through still reports the batches
            // already committed.
            PruneResult.Failed(error = e, rowsDeleted = rowsDeleted)
        }
    }
}
