/*
 * Builds one shared Room database holding the crash_reports table and exposes its DAO.
 */
package com.moloco.sdk.internal.error.crash.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [CrashReportEntity::class], version = CrashReportDb.DB_VERSION, exportSchema = false)
/**
 * Stores crash reports in DB
 */
internal abstract class CrashReportDb : RoomDatabase() {

    /**
     * To access the `crash_reports` table
     */
    abstract fun getDao(): CrashReportDao

    companion object {
        const val DB_NAME = "moloco-crash-reports-db"

        /**
         * Because fallbackToDestructiveMigration is set below, raising this version without a
         * migration drops the table and loses stored reports.
         */
        const val DB_VERSION = 1

        @Volatile
        private var INSTANCE: CrashReportDb? = null

        fun getDatabase(context: Context): CrashReportDb {
            // The volatile read skips the lock once the database exists, and the second check
            // inside synchronized stops two threads from each building one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    CrashReportDb::class.java,
                    DB_NAME,
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
        }
    }
}
