/*
 * Room-style data access for a `crash_reports` table. Inserts go through an
 * `EntityInsertionAdapter`, and each write reuses one of five shared prepared statements through
 * `acquire`/`release`. Reads map cursor columns into `CrashReportEntity` by name. `getCount`,
 * `insertReport` and `setLimit` block the calling thread and must not be called inside a
 * suspending transaction. The remaining methods follow the Kotlin suspend convention (trailing
 * `Continuation`, `Object` result) through `CoroutinesRoom.execute`. Every write runs between
 * `beginTransaction` and `endTransaction`, so an exception before `setTransactionSuccessful` rolls
 * it back.
 */
package com.moloco.sdk.internal.error.crash.data.local;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class CrashReportDaoImpl implements CrashReportDao {
    /**
     * Each shared statement's SQL is fixed by its `createQuery` in the constructor, so check that
     * body rather than the field name before reusing one.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    public final SharedSQLiteStatement __preparedStmtOfDeleteById;
    public final SharedSQLiteStatement __preparedStmtOfDeleteOldest;
    public final SharedSQLiteStatement __preparedStmtOfIncrementAttempt;
    public final SharedSQLiteStatement __preparedStmtOfUpdateNextAttempt;
    /**
     * One database shared by every query, statement and transaction below.
     */
    public final RoomDatabase __db;
    public final EntityInsertionAdapter<CrashReportEntity> __insertionAdapterOfCrashReportEntity;

    public CrashReportDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCrashReportEntity = new EntityInsertionAdapter<CrashReportEntity>(__db) {
            @Override
            public String createQuery() {
                // `nullif(?, 0)` turns an id of 0 into NULL, so SQLite assigns a fresh rowid; any
                // other id is stored as given. `OR IGNORE` skips a row that would break a
                // constraint instead of failing. In that case the insert returns -1 rather than a
                // row id.
                return "INSERT OR IGNORE INTO `crash_reports` (`id`,`event_id`,`report_json`,`crash_app_version`,`reporting_url`,`crash_timestamp_ms`,`attempt_count`,`not_before_ms`,`created_at_ms`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final CrashReportEntity entity) {
                // Binding is by position in the column list above: parameter 1 is `id` and 2–5 are
                // the four text columns.
                statement.bindLong(1, entity.getId());
                // Android's `bindString` rejects null, so each nullable text column is bound with
                // `bindNull` instead.
                if (entity.getEventId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getEventId());
                }
                if (entity.getReportJson() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getReportJson());
                }
                if (entity.getCrashAppVersion() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getCrashAppVersion());
                }
                if (entity.getReportingUrl() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getReportingUrl());
                }
                // Positions 6–9 fill `crash_timestamp_ms`, `attempt_count`, `not_before_ms` and
                // `created_at_ms`, in that order, from these four getters.
                statement.bindLong(6, entity.getTimestamp());
                statement.bindLong(7, entity.getRetryCount());
                statement.bindLong(8, entity.getLastAttemptTime());
                statement.bindLong(9, entity.getExpiresAt());
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Deletes the N rows with the smallest `created_at_ms`, where N is the bound
                // value. For example, with 10 rows and N = 4, the 4 earliest go and 6 remain. N =
                // 0 deletes nothing, and SQLite treats a negative LIMIT as no limit, so every row
                // would go. `setLimit` runs this.
                return "DELETE FROM crash_reports WHERE id IN (SELECT id FROM crash_reports ORDER BY created_at_ms ASC LIMIT ?)";
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Adds one to `attempt_count` for a single id. `updateAttemptCount` runs this.
                return "UPDATE crash_reports SET attempt_count = attempt_count + 1 WHERE id = ?";
            }
        };
        this.__preparedStmtOfIncrementAttempt = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Parameter 1 is the new `not_before_ms` and parameter 2 the id. `updateNotBefore`
                // binds them in that order.
                return "UPDATE crash_reports SET not_before_ms = ? WHERE id = ?";
            }
        };
        this.__preparedStmtOfUpdateNextAttempt = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes a single row by id. `deleteById` runs this.
                return "DELETE FROM crash_reports WHERE id = ?";
            }
        };
        this.__preparedStmtOfDeleteOldest = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes a row if either test holds. With cutoff 1000 and limit 3: a row created
                // at 900 with 0 attempts goes, one created at 1200 with 3 attempts goes, and one
                // created at 1200 with 2 attempts stays. `deleteOlderThan` runs this.
                return "DELETE FROM crash_reports WHERE created_at_ms < ? OR attempt_count >= ?";
            }
        };
    }

    /**
     * Static accessors hand out the shared database and statements. Each returns exactly the field
     * it names, whatever SQL that field holds: this one returns the `attempt_count` increment.
     */
    public static SharedSQLiteStatement getDeleteByIdStatement(final CrashReportDaoImpl crashReportDaoImpl) {
        return crashReportDaoImpl.__preparedStmtOfDeleteById;
    }

    public static RoomDatabase getDb(final CrashReportDaoImpl crashReportDaoImpl) {
        return crashReportDaoImpl.__db;
    }

    /**
     * Returns the immutable shared empty list, so callers cannot add to it.
     */
    public static List getEmptyList() {
        return Collections.emptyList();
    }

    public static SharedSQLiteStatement getIncrementAttemptStatement(final CrashReportDaoImpl crashReportDaoImpl) {
        return crashReportDaoImpl.__preparedStmtOfIncrementAttempt;
    }

    public static SharedSQLiteStatement getUpdateNextAttemptStatement(final CrashReportDaoImpl crashReportDaoImpl) {
        return crashReportDaoImpl.__preparedStmtOfUpdateNextAttempt;
    }

    public static SharedSQLiteStatement getDeleteOldestStatement(final CrashReportDaoImpl crashReportDaoImpl) {
        return crashReportDaoImpl.__preparedStmtOfDeleteOldest;
    }

    @Override
    public int getCount() {
        // `COUNT(*)` always yields one row, so the 0 fallback below only guards a cursor that has
        // no row.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM crash_reports", 0);
        // Room throws here if this thread is inside a suspending transaction, because this
        // blocking read would not take part in it.
        this.__db.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(CrashReportDaoImpl.this.__db, query, false, null);
        try {
            int count;
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            } else {
                count = 0;
            }
            return count;
        } finally {
            // Closing the cursor and releasing the pooled query on every path, including
            // exceptions, lets Room reuse the query object.
            cursor.close();
            query.release();
        }
    }

    @Override
    public Object getReportById(final long id, final Continuation continuation) {
        // The query is bound here but released inside the callable's `finally`, so it belongs to
        // that callable once `execute` is called.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM crash_reports WHERE id = ?", 1);
        query.bindLong(1, id);
        // `inTransaction` is `false` and a cancellation signal is passed, so cancelling the
        // coroutine can abort the read. The continuation resumes with the entity or null.
        return CoroutinesRoom.execute(this.__db, false, DBUtil.createCancellationSignal(), new Callable<CrashReportEntity>() {
            @Override
            public CrashReportEntity call() {
                final Cursor cursor = DBUtil.query(__db, query, false, null);
                try {
                    // `getColumnIndexOrThrow` throws if a column is missing, so a schema mismatch
                    // fails loudly instead of reading the wrong column.
                    final int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    final int eventIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "event_id");
                    final int reportJsonColumn = CursorUtil.getColumnIndexOrThrow(cursor, "report_json");
                    final int crashAppVersionColumn = CursorUtil.getColumnIndexOrThrow(cursor, "crash_app_version");
                    final int reportingUrlColumn = CursorUtil.getColumnIndexOrThrow(cursor, "reporting_url");
                    final int crashTimestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "crash_timestamp_ms");
                    final int attemptCountColumn = CursorUtil.getColumnIndexOrThrow(cursor, "attempt_count");
                    final int notBeforeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "not_before_ms");
                    final int createdAtColumn = CursorUtil.getColumnIndexOrThrow(cursor, "created_at_ms");
                    CrashReportEntity crashReportEntity;
                    // Only the first row is read. No match yields null rather than an exception.
                    if (cursor.moveToFirst()) {
                        // Text columns are checked with `isNull` so SQL NULL becomes Java null.
                        // Numeric columns are read directly.
                        crashReportEntity = new CrashReportEntity(cursor.getLong(idColumn), cursor.isNull(eventIdColumn) ? null : cursor.getString(eventIdColumn), cursor.isNull(reportJsonColumn) ? null : cursor.getString(reportJsonColumn), cursor.isNull(crashAppVersionColumn) ? null : cursor.getString(crashAppVersionColumn), cursor.isNull(reportingUrlColumn) ? null : cursor.getString(reportingUrlColumn), cursor.getLong(crashTimestampColumn), cursor.getInt(attemptCountColumn), cursor.getLong(notBeforeColumn), cursor.getLong(createdAtColumn));
                    } else {
                        crashReportEntity = null;
                    }
                    return crashReportEntity;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object getAllReports(final Continuation continuation) {
        // Rows come back oldest first by `created_at_ms`, the same order `setLimit` deletes in.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM crash_reports ORDER BY created_at_ms ASC", 0);
        return CoroutinesRoom.execute(this.__db, false, DBUtil.createCancellationSignal(), new Callable<List<CrashReportEntity>>() {
            @Override
            public List<CrashReportEntity> call() {
                final Cursor cursor = DBUtil.query(CrashReportDaoImpl.this.__db, query, false, null);
                try {
                    final int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    final int eventIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "event_id");
                    final int reportJsonColumn = CursorUtil.getColumnIndexOrThrow(cursor, "report_json");
                    final int crashAppVersionColumn = CursorUtil.getColumnIndexOrThrow(cursor, "crash_app_version");
                    final int reportingUrlColumn = CursorUtil.getColumnIndexOrThrow(cursor, "reporting_url");
                    final int crashTimestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "crash_timestamp_ms");
                    final int attemptCountColumn = CursorUtil.getColumnIndexOrThrow(cursor, "attempt_count");
                    final int notBeforeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "not_before_ms");
                    final int createdAtColumn = CursorUtil.getColumnIndexOrThrow(cursor, "created_at_ms");
                    // Sizing the list from `cursor.getCount()` avoids regrowth. An empty table
                    // gives an empty list, never null.
                    final ArrayList<CrashReportEntity> list = new ArrayList<CrashReportEntity>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        list.add(new CrashReportEntity(cursor.getLong(idColumn), cursor.isNull(eventIdColumn) ? null : cursor.getString(eventIdColumn), cursor.isNull(reportJsonColumn) ? null : cursor.getString(reportJsonColumn), cursor.isNull(crashAppVersionColumn) ? null : cursor.getString(crashAppVersionColumn), cursor.isNull(reportingUrlColumn) ? null : cursor.getString(reportingUrlColumn), cursor.getLong(crashTimestampColumn), cursor.getInt(attemptCountColumn), cursor.getLong(notBeforeColumn), cursor.getLong(createdAtColumn)));
                    }
                    return list;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override
    public long insertReport(final CrashReportEntity crashReportEntity) {
        // Blocking insert: it must run off any suspending transaction and returns the new row id,
        // or -1 when the insert was ignored.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            final long insertAndReturnId = this.__insertionAdapterOfCrashReportEntity.insertAndReturnId(crashReportEntity);
            this.__db.setTransactionSuccessful();
            return insertAndReturnId;
        } finally {
            // Ending without `setTransactionSuccessful` (after an exception) rolls the insert
            // back.
            this.__db.endTransaction();
        }
    }

    @Override
    public Object deleteById(final long id, final Continuation continuation) {
        // Runs with `inTransaction` `true` and resumes with `Unit`. An id that matches no row
        // changes nothing and raises no error.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // This field holds the single-row DELETE, so this acquires the delete-by-id
                // statement.
                final SupportSQLiteStatement statement = CrashReportDaoImpl.this.__preparedStmtOfUpdateNextAttempt.acquire();
                statement.bindLong(1, id);
                CrashReportDaoImpl.this.__db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    CrashReportDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    CrashReportDaoImpl.this.__db.endTransaction();
                    // The statement is released only after the transaction ends, so it is not
                    // handed out again while still in use.
                    CrashReportDaoImpl.this.__preparedStmtOfUpdateNextAttempt.release(statement);
                }
            }
        }, continuation);
    }

    @Override
    public Object updateAttemptCount(final long id, final Continuation continuation) {
        // Resumes with `Unit` after adding one to the row's `attempt_count`. A missing id updates
        // zero rows silently.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // This field holds the `attempt_count` increment SQL.
                final SupportSQLiteStatement statement = CrashReportDaoImpl.this.__preparedStmtOfDeleteById.acquire();
                statement.bindLong(1, id);
                CrashReportDaoImpl.this.__db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    CrashReportDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    CrashReportDaoImpl.this.__db.endTransaction();
                    CrashReportDaoImpl.this.__preparedStmtOfDeleteById.release(statement);
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteOlderThan(final long createdBeforeMs, final int maxAttempts, final Continuation continuation) {
        // Resumes with the number of rows deleted, boxed as an `Integer`, which lets callers log
        // or test how much was purged.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Integer>() {
            @Override
            public Integer call() {
                final SupportSQLiteStatement statement = CrashReportDaoImpl.this.__preparedStmtOfDeleteOldest.acquire();
                // Bind order matches the SQL: cutoff time first, then the attempt limit.
                statement.bindLong(1, createdBeforeMs);
                statement.bindLong(2, maxAttempts);
                CrashReportDaoImpl.this.__db.beginTransaction();
                try {
                    final Integer value = statement.executeUpdateDelete();
                    CrashReportDaoImpl.this.__db.setTransactionSuccessful();
                    return value;
                } finally {
                    CrashReportDaoImpl.this.__db.endTransaction();
                    CrashReportDaoImpl.this.__preparedStmtOfDeleteOldest.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Blocking: it deletes the `count` oldest rows, not the rows beyond a cap. `setLimit(4)` on 10
     * rows leaves 6, and a negative count empties the table.
     */
    @Override
    public void setLimit(final int count) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement statement = this.__preparedStmtOfDeleteAll.acquire();
        statement.bindLong(1, count);
        this.__db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(statement);
        }
    }

    @Override
    public Object updateNotBefore(final long id, final long notBeforeMs, final Continuation continuation) {
        // Resumes with `Unit` once the row's `not_before_ms` is replaced, overwriting rather than
        // adding to the old value.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // This field holds the `not_before_ms` update SQL.
                final SupportSQLiteStatement statement = CrashReportDaoImpl.this.__preparedStmtOfIncrementAttempt.acquire();
                statement.bindLong(1, notBeforeMs);
                statement.bindLong(2, id);
                CrashReportDaoImpl.this.__db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    CrashReportDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    CrashReportDaoImpl.this.__db.endTransaction();
                    CrashReportDaoImpl.this.__preparedStmtOfIncrementAttempt.release(statement);
                }
            }
        }, continuation);
    }
}
