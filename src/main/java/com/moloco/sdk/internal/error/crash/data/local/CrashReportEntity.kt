package com.moloco.sdk.internal.error.crash.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "crash_reports")
/**
 * Represents a single crash report.
 * Migration guide: Modify this class, then update CrashReportDb.DB_VERSION.
 */
internal class CrashReportEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val eventId: String,
    val reportJson: String,
    val crashAppVersion: String,
    val reportingUrl: String,
    val timestamp: Long,
    val retryCount: Int = 0,
    val lastAttemptTime: Long = 0,
    val expiresAt: Long,
)
