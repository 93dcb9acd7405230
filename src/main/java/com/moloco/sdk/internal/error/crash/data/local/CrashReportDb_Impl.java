/*
 * Opens and manages a single-table SQLite crash report database through Room. createOpenHelper
 * gives a RoomOpenHelper the nested delegate at schema version 1. The delegate creates the
 * crash_reports table, checks the stored schema against the expected one, and forwards create,
 * open and destructive-migration events to the registered callbacks. getDao builds one shared DAO
 * on first use, and clearAllTables empties the table and then compacts the file.
 */
package com.moloco.sdk.internal.error.crash.data.local;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CrashReportDb_Impl extends CrashReportDb {
    /**
     * Volatile so that a DAO assigned inside getDao's lock is visible to threads taking the
     * unlocked fast path.
     */
    public volatile CrashReportDao dao;

    final class OpenHelperDelegate extends RoomOpenHelper.Delegate {

        /**
         * The version is the schema version; createOpenHelper passes 1.
         */
        OpenHelperDelegate(int version) {
            super(version);
        }

        @Override
        public void createAllTables(SupportSQLiteDatabase connection) {
            // Every column is NOT NULL, so an insert with a null value fails, and id is assigned
            // by AUTOINCREMENT.
            connection.execSQL("CREATE TABLE IF NOT EXISTS `crash_reports` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_id` TEXT NOT NULL, `report_json` TEXT NOT NULL, `crash_app_version` TEXT NOT NULL, `reporting_url` TEXT NOT NULL, `crash_timestamp_ms` INTEGER NOT NULL, `attempt_count` INTEGER NOT NULL, `not_before_ms` INTEGER NOT NULL, `created_at_ms` INTEGER NOT NULL)");
            // A second row with an event_id already in the table violates this unique index.
            connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_crash_reports_event_id` ON `crash_reports` (`event_id`)");
            connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // The identity hash written here must equal the first hash that createOpenHelper gives
            // RoomOpenHelper, or the stored schema is treated as different.
            connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '547f3eceacee21c07afe841edb491b6d')");
        }

        @Override
        public void dropAllTables(SupportSQLiteDatabase connection) {
            connection.execSQL("DROP TABLE IF EXISTS `crash_reports`");
            // mCallbacks is null when no callbacks were registered; otherwise each callback is
            // told after the table is dropped.
            if (mCallbacks != null) {
                int size = mCallbacks.size();
                for (int i = 0; i < size; i++) {
                    mCallbacks.get(i).onDestructiveMigration(connection);
                }
            }
        }

        @Override
        public void onCreate(SupportSQLiteDatabase connection) {
            if (mCallbacks != null) {
                int size = mCallbacks.size();
                for (int i = 0; i < size; i++) {
                    mCallbacks.get(i).onCreate(connection);
                }
            }
        }

        @Override
        public void onOpen(SupportSQLiteDatabase connection) {
            // mDatabase is set before the invalidation tracker and the callbacks run, so they see
            // the open connection.
            mDatabase = connection;
            internalInitInvalidationTracker(connection);
            if (mCallbacks != null) {
                int size = mCallbacks.size();
                for (int i = 0; i < size; i++) {
                    mCallbacks.get(i).onOpen(connection);
                }
            }
        }

        @Override
        public void onPreMigrate(SupportSQLiteDatabase connection) {
            // Runs before any migration step.
            DBUtil.dropFtsSyncTriggers(connection);
        }

        @Override
        public void onPostMigrate(SupportSQLiteDatabase connection) {
        }

        @Override
        public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase connection) {
            // This is the expected schema. The fourth argument is the primary-key position: 1 for
            // id and 0 for every other column.
            Map<String, TableInfo.Column> columns = new HashMap<>(9);
            columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
            columns.put("event_id", new TableInfo.Column("event_id", "TEXT", true, 0, null, 1));
            columns.put("report_json", new TableInfo.Column("report_json", "TEXT", true, 0, null, 1));
            columns.put("crash_app_version", new TableInfo.Column("crash_app_version", "TEXT", true, 0, null, 1));
            columns.put("reporting_url", new TableInfo.Column("reporting_url", "TEXT", true, 0, null, 1));
            columns.put("crash_timestamp_ms", new TableInfo.Column("crash_timestamp_ms", "INTEGER", true, 0, null, 1));
            columns.put("attempt_count", new TableInfo.Column("attempt_count", "INTEGER", true, 0, null, 1));
            columns.put("not_before_ms", new TableInfo.Column("not_before_ms", "INTEGER", true, 0, null, 1));
            columns.put("created_at_ms", new TableInfo.Column("created_at_ms", "INTEGER", true, 0, null, 1));
            Set<TableInfo.ForeignKey> foreignKeys = new HashSet<>(0);
            Set<TableInfo.Index> indices = new HashSet<>(1);
            // Must match the unique ascending event_id index created in createAllTables.
            indices.add(new TableInfo.Index("index_crash_reports_event_id", true, Arrays.asList(new String[]{"event_id"}), Arrays.asList(new String[]{"ASC"})));
            TableInfo _info = new TableInfo("crash_reports", columns, foreignKeys, indices);
            TableInfo existingInfo = TableInfo.read(connection, "crash_reports");
            // Any difference in columns, types, nullness or indices fails the check, and the
            // message lists the expected and the found schema.
            if (_info.equals(existingInfo)) {
                return new RoomOpenHelper.ValidationResult(true, null);
            }
            return new RoomOpenHelper.ValidationResult(false, "crash_reports(com.moloco.sdk.internal.error.crash.data.local.CrashReportEntity).\n Expected:\n" + _info + "\n Found:\n" + existingInfo);
        }
    }

    @Override
    public void clearAllTables() {
        // Rejects calls made on the main thread.
        super.assertNotMainThread();
        SupportSQLiteDatabase _connection = super.getOpenHelper().getWritableDatabase();
        try {
            // If the delete throws, setTransactionSuccessful is skipped and endTransaction in the
            // finally block rolls the delete back.
            super.beginTransaction();
            _connection.execSQL("DELETE FROM `crash_reports`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Checkpoints the write-ahead log and closes the cursor at once.
            _connection.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open.
            if (!_connection.inTransaction()) {
                _connection.execSQL("VACUUM");
            }
        }
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        Map shadowTablesMap = new HashMap(0);
        Map viewTables = new HashMap(0);
        // Only crash_reports is tracked, with no shadow tables or views.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "crash_reports");
    }

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Schema version 1; the first hash must match the one stored in room_master_table by
        // createAllTables.
        RoomOpenHelper _openCallback = new RoomOpenHelper(config, new OpenHelperDelegate(1), "547f3eceacee21c07afe841edb491b6d", "985845ad8db718101749b9b7ff800353");
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    public List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        // There are no auto-migrations.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        Map _typeConvertersMap = new HashMap();
        // Maps the DAO class to the converter list that CrashReportDaoImpl.getEmptyList() returns.
        _typeConvertersMap.put(CrashReportDao.class, CrashReportDaoImpl.getEmptyList());
        return _typeConvertersMap;
    }

    @Override
    public CrashReportDao getDao() {
        // Fast path without the lock once the DAO exists.
        if (this.dao != null) {
            return this.dao;
        }
        CrashReportDao crashReportDao;
        synchronized (this) {
            // Checked again under the lock, so two racing threads never build two DAOs.
            if (this.dao == null) {
                this.dao = new CrashReportDaoImpl(this);
            }
            crashReportDao = this.dao;
        }
        return crashReportDao;
    }
}
